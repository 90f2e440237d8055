/*
 * Gives each algorithm a lazily computed outcome and a self-check, and factorizes by trial
 * division for the generator search and Pohlig-Hellman.
 */
package de.selvinor.scala.krypto.algorithms

import scala.annotation.tailrec

trait Algorithm[U, V] {
  def outcome: V
  def crossCheck(): Boolean // checks the outcome against the input
}

object PrimeFactorization {
  // trial division, primes ascending with their exponents
  def apply(n: BigInt): Seq[(BigInt, Int)] = {
    @tailrec
    def divide(m: BigInt, q: BigInt, factors: Vector[(BigInt, Int)]): Vector[(BigInt, Int)] =
      if (m <= 1) factors
      else if (q * q > m) factors :+ ((m, 1))
      else if (m % q == 0) {
        // Counts how often q divides m: for m = 72 and q = 2 the iterates 72, 36 and 18 are even,
        // so the exponent is 3.
        val exponent = Iterator.iterate(m)(_ / q).takeWhile(_ % q == 0).size
        divide(m / q.pow(exponent), q + 1, factors :+ ((q, exponent)))
      }
      else divide(m, q + 1, factors)
    divide(n, 2, Vector())
  }
}

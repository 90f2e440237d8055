/*
 * Returns the first g, counting up from 2, for which g^((prime-1)/q) differs from 1 for every
 * prime q dividing prime-1. crossCheck also requires g^(prime-1) = 1, which fails for 15.
 */
package de.selvinor.scala.krypto.algorithms

// the smallest generator of the multiplicative group modulo prime
class GeneratorSearch(prime: BigInt) extends Algorithm[BigInt, BigInt] {
  private lazy val primeDivisors = PrimeFactorization(prime - 1).map(_._1)

  private def generates(g: BigInt): Boolean = primeDivisors.forall(q => g.modPow((prime - 1) / q, prime) != 1)

  lazy val outcome: BigInt = Iterator.iterate(BigInt(2))(_ + 1).find(generates).get

  override def crossCheck(): Boolean = outcome.modPow(prime - 1, prime) == 1 && generates(outcome)
}

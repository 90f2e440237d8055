/*
 * Solves a^x = b (mod p) by splitting the order into prime powers q^e, finding x mod q^e one
 * base-q digit at a time, and joining the residues by the Chinese remainder theorem. Each digit is
 * a logarithm in the subgroup of order q and goes to the sub-solver. The lazy vals chain from
 * outcome through equations and digits to primeFactors, so nothing runs before outcome or
 * crossCheck is read.
 */
package de.selvinor.scala.krypto.algorithms

import scala.annotation.tailrec
import scala.util.Random

import de.selvinor.scala.krypto.DLProblem

// Pohlig-Hellman over the prime factors of the order; the sub-solver T finds the logarithms in the subgroups of prime order
abstract class PohligHellmanAlgo[T <: DLProblem => Option[BigInt]](problem: DLProblem, subSolver: T) extends Algorithm[DLProblem, Option[BigInt]] {
  import problem._

  lazy val primeFactors: Seq[(BigInt, Int)] = PrimeFactorization(order)

  // the base-q digits of x mod q^e, highest first
  private lazy val digits: Seq[Option[List[BigInt]]] = primeFactors.map({ case (q, e) =>
    // Has order q when a has the stated order, so each digit is a logarithm to this base.
    val gamma = a.modPow(order / q, p)
    @tailrec
    def next(k: Int, x: BigInt, found: List[BigInt]): Option[List[BigInt]] =
      if (k == e) Some(found)
      else {
        // Removing the known low part a^x and raising to order/q^(k+1) leaves gamma to the power
        // of digit k.
        val h = (a.modPow(-x, p) * b).modPow(order / q.pow(k + 1), p)
        subSolver(new DLProblem(gamma, h, p, q)) match {
          case Some(digit) => next(k + 1, x + digit * q.pow(k), digit :: found)
          case None => None
        }
      }
    next(0, 0, Nil)
  })

  lazy val listOfcoefficients: Seq[List[BigInt]] = digits.flatten

  lazy val equations: Seq[(BigInt, (BigInt, BigInt))] = primeFactors.zip(listOfcoefficients).map({
    // Horner's rule over the highest-first digits: 4, 0, 2, 1 with q = 5 and e = 4 give 511 (mod
    // 625).
    case ((q, e), coefficients) => (q, (coefficients.foldLeft(BigInt(0))(_ * q + _), q.pow(e)))
  })

  // Chinese remainder theorem
  lazy val outcome: Option[BigInt] =
    if (digits.contains(None)) None
    else {
      val modulus = equations.map(_._2._2).product
      // Residues 1, 4 and 511 modulo 2, 9 and 625 combine to 4261 modulo 11250.
      Some(equations.map({ case (_, (r, m)) => r * (modulus / m) * (modulus / m).modInverse(m) }).sum.mod(modulus))
    }

  override def crossCheck(): Boolean = outcome match {
    case Some(x) => isSolvedBy(x)
    // b^order differs from 1 only when b lies outside the group that a generates.
    case None => b.modPow(order, p) != 1
  }
}

class PohligHellmanWithBSGS(problem: DLProblem) extends PohligHellmanAlgo(problem, BabyStepGiantStep)

class PohligHellmanWithPollardRho(problem: DLProblem) extends PohligHellmanAlgo(problem, PollardRho)

object BabyStepGiantStep extends (DLProblem => Option[BigInt]) {
  override def apply(problem: DLProblem): Option[BigInt] = {
    import problem._
    // m*m exceeds the order, so any x below the order is i*m + j with i and j below m.
    val m = BigInt(order.bigInteger.sqrt()) + 1
    val babySteps = Iterator.iterate(BigInt(1))(_ * a mod p).zip((BigInt(0) until m).iterator).toMap
    // A negative exponent makes modPow use the inverse of a. A hit after i giant steps gives x =
    // i*m + j.
    val giantStep = a.modPow(-m, p)
    (BigInt(0) until m).iterator.zip(Iterator.iterate(b mod p)(_ * giantStep mod p))
      .collectFirst({ case (i, y) if babySteps.contains(y) => i * m + babySteps(y) })
  }
}

// Pollard's rho method for logarithms with an adding walk over three partitions; a collision that
// leaves the logarithm open, most likely in subgroups of order 2 or 3, starts a new walk
object PollardRho extends (DLProblem => Option[BigInt]) {
  val walks = 50

  override def apply(problem: DLProblem): Option[BigInt] = {
    import problem._
    type Point = (BigInt, BigInt, BigInt) // a^alpha * b^beta, alpha, beta
    val random = new Random(0)
    def randomPoint(): Point = {
      val (alpha, beta) = (BigInt(order.bitLength, random).mod(order), BigInt(order.bitLength, random).mod(order))
      (a.modPow(alpha, p) * b.modPow(beta, p) mod p, alpha, beta)
    }
    def walk(): Option[BigInt] = {
      val partitions = Vector.fill(3)(randomPoint())
      def step(point: Point): Point = {
        val (y, alpha, beta) = partitions((point._1 mod 3).toInt)
        (point._1 * y mod p, (point._2 + alpha) mod order, (point._3 + beta) mod order)
      }
      @tailrec
      def collide(tortoise: Point, hare: Point): (Point, Point) =
        if (tortoise._1 == hare._1) (tortoise, hare) else collide(step(tortoise), step(step(hare)))
      val start = randomPoint()
      val (tortoise, hare) = collide(step(start), step(step(start)))
      // Equal values give x*(beta_t - beta_h) = alpha_h - alpha_t modulo the order. This is
      // solvable when r is nonzero, since the prime order q passed by the digit search makes r
      // invertible.
      val r = (tortoise._3 - hare._3) mod order
      if (r == 0) None else Some(r.modInverse(order) * (hare._2 - tortoise._2) mod order)
    }
    // Each candidate is checked with isSolvedBy, so a walk whose collision yields a wrong value is
    // skipped.
    Iterator.fill(walks)(walk()).collectFirst({ case Some(x) if isSolvedBy(x) => x })
  }
}

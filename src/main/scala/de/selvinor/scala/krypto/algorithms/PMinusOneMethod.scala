package de.selvinor.scala.krypto.algorithms

// Pollard's (p-1)-method with base 2: a nontrivial factor of n, if one is found by the bound
class PMinusOneMethod(n: BigInt) extends Algorithm[BigInt, Option[BigInt]] {
  val bound = 10000

  lazy val outcome: Option[BigInt] =
    (2 to bound).iterator.scanLeft(BigInt(2))((a, j) => a.modPow(j, n)).map(a => (a - 1).gcd(n)).find(_ != 1).filter(_ < n)

  lazy val cofactor: Option[BigInt] = outcome.map(n / _)

  override def crossCheck(): Boolean = outcome.forall(d => d > 1 && d < n && n % d == 0)
}

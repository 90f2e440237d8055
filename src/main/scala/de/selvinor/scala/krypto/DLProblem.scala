package de.selvinor.scala.krypto

// find x with a^x = b (mod p), p prime and order the order of a modulo p
class DLProblem(val a: BigInt, val b: BigInt, val p: BigInt, val order: BigInt) {
  def isSolvedBy(x: BigInt): Boolean = a.modPow(x, p) == b.mod(p)
}

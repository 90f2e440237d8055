package de.selvinor.scala.krypto.algorithms.exec

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Paths}

import de.selvinor.scala.krypto.DLProblem
import de.selvinor.scala.krypto.algorithms._

import scala.xml._

class ExecsTest {
  private def task(args: Elem): Node = <task id="1">{args}</task>

  @Test def batchExecutorRunsTheShippedBatch(): Unit = {
    // without its batch file, main logs the failure and returns
    val batchFile = Paths.get("batch/pohlighellman-batch.xml")
    val movedFile = Files.move(batchFile, batchFile.resolveSibling("moved-batch.xml"))
    try BatchExecutor.main(Array()) finally Files.move(movedFile, batchFile)
    BatchExecutor.main(Array())
    val result = XML.loadFile("batch/pohlighellman-batch-result.xml")
    assertEquals(Seq(
      "PohligHellmanWithBSGS" -> Seq("1:4261", "2:197", "3:No Solution.", "4:Crosscheck failed."),
      "PohligHellmanWithPollardRho" -> Seq("1:4261", "3:No Solution."),
      "GeneratorSearch" -> Seq("5:13", "6:7", "7:Zero length BigInteger", "10:assertion failed: Referenced task[10] doesn't exist."),
      "(p-1)-Method" -> Seq("8:613", "9:No factor found."),
      "IndexCalculus" -> Seq("2:Unknown task 'IndexCalculus'")),
      (result \ "algorithm").map(algorithm => (algorithm \ "@class").text ->
        (algorithm \ "job").map(job => (job \ "@ref").text + ":" + (job \ "_").head.text)))
  }

  @Test def pohligHellmanTaskWritesItsExtensions(): Unit =
    for (className <- Seq("PohligHellmanWithBSGS", "PohligHellmanWithPollardRho")) {
      val job = new PohligHellmanTask(task(<args><a>23</a><b>9689</b><p>11251</p><order>11250</order></args>), className, true).process()
      assertEquals("4261", (job \ "x").text)
      assertEquals(Seq("2^1:1", "3^2:1,1", "5^4:1,2,0,4"),
        (job \\ "primefactor").map(factor => (factor \ "prime").text + "^" + (factor \ "exponent").text + ":" + (factor \ "coefficients").text))
      assertEquals(Seq("x = 1 (mod 2)", "x = 4 (mod 9)", "x = 511 (mod 625)"), (job \\ "equation").map(_.text))
      // 6 is not in the subgroup of order 4050 that 36 generates
      val none = new PohligHellmanTask(task(<args><a>36</a><b>6</b><p>8101</p><order>4050</order></args>), className, true).process()
      assertEquals("No Solution.", (none \ "x").text)
    }

  // 432 = 2^4 * 3^3: subgroups of order 2 and 3, where Pollard's rho most easily goes wrong, and several digits each
  @Test def pohligHellmanFindsEveryLogarithm(): Unit =
    for (x <- BigInt(0) until 432) {
      val problem = new DLProblem(5, BigInt(5).modPow(x, 433), 433, 432)
      assertEquals(Some(x), new PohligHellmanWithBSGS(problem).outcome)
      assertEquals(Some(x), new PohligHellmanWithPollardRho(problem).outcome)
    }

  @Test def generatorSearchTaskFindsTheSmallestGenerator(): Unit = {
    // 2, 4 and 5 are squares mod 41, and 3^8 = 1
    assertEquals("6", (new GeneratorSearchTask(task(<args><prime>41</prime></args>), "GeneratorSearch", false).process() \ "g").text)
    assertEquals("Crosscheck failed.",
      (new GeneratorSearchTask(task(<args><prime>15</prime></args>), "GeneratorSearch", false).process() \ "error").text)
  }

  @Test def pMinusOneTaskFindsAFactor(): Unit = {
    // 613 - 1 = 2^2 * 3^2 * 17, 20123 - 1 = 2 * 10061
    val job = new PMinusOneTask(task(<args><n>12335399</n></args>), "(p-1)-Method", true).process()
    assertEquals(Seq("613", "20123"), Seq((job \ "d").text, (job \\ "cofactor").text.trim))
    // the orders of 2 mod 5 and mod 17 divide 4! both: the gcd is n
    assertEquals("No factor found.", (new PMinusOneTask(task(<args><n>85</n></args>), "(p-1)-Method", false).process() \ "d").text)
  }
}

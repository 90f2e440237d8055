package de.selvinor.scala.krypto.algorithms.exec

import java.io.File
import java.util.Date

import javax.xml.parsers.SAXParserFactory

import de.selvinor.diagnosis.AbstractTracer
import de.selvinor.diagnosis.LogLevel
import de.selvinor.diagnosis.TracerFactory
import de.selvinor.scala.diagnosis.Tracing
import de.selvinor.scala.krypto.DLProblem
import de.selvinor.scala.krypto.algorithms._

import scala.xml._

trait AlgorithmExec[U, V, W] extends Tracing {
  type SuitableAlgorithm <: Algorithm[U,V]

  lazy val suitableAlgorithm = createAlgorithmInstance(input())
  lazy val theResult: V = compute(suitableAlgorithm)
  lazy val correct = suitableAlgorithm.crossCheck()

  def input(): U
  def output(): W
  def printDescription(): W
  def compute(algorithm: SuitableAlgorithm): V = algorithm.outcome
  def createAlgorithmInstance(parameter: U): SuitableAlgorithm // factory method
  def error(): W

  def process(): W =
    withTracer("Unit", this, "process()") {
      printDescription()
      if (correct)
        output()
      else
        error()
    }

  override def getCurrentTracer(): AbstractTracer = {
    try {
      TracerFactory.getInstance().getCurrentPoolTracer()
    }
    catch {
      case ex: TracerFactory.Exception => TracerFactory.getInstance().getDefaultTracer()
    }
  }
}

class PohligHellmanTask(taskNode: Node, className: String, extensions: Boolean) extends AlgorithmExec[DLProblem,Option[BigInt],Elem] {
  type SuitableAlgorithm = PohligHellmanAlgo[_]

  override def input(): DLProblem =
    withTracer("Elem", this, "input()") {
      val argsNode = (taskNode \ "args").head
      new DLProblem(BigInt((argsNode \ "a").text), BigInt((argsNode \ "b").text), BigInt((argsNode \ "p").text), BigInt((argsNode \ "order").text))
    }

  override def output() =
    withTracer("Unit", this, "output(result: Option[BigInt])") {
      val solution = theResult match {
        case (Some(x)) => (x.toString(), true)
        case None => ("No Solution.", false)
      }
      val resultElement = <job ref={taskNode.attribute("id").get}>
            {
            if (extensions && solution._2) {
              <x>{solution._1}</x>
                <extensions>
                  <primefactors>
                    {
                    val primefactorsWithCoefficients = suitableAlgorithm.primeFactors.zip(suitableAlgorithm.listOfcoefficients)
                    for (primefactor <- primefactorsWithCoefficients)
                    yield
                                                      <primefactor>
                                                        <prime>{primefactor._1._1}</prime>
                                                        <exponent>{primefactor._1._2}</exponent>
                                                        <coefficients>{primefactor._2.reverse.mkString(",")}</coefficients>
                                                      </primefactor>
                    }
                  </primefactors>
                  <equations>
                    {
                    for (equation <- suitableAlgorithm.equations.unzip._2)
                    yield
                      <equation>{"x = " + equation._1 + " (mod " + equation._2 + ")"}</equation>
                    }
                  </equations>
                </extensions>
            }
            else
              <x>{solution._1}</x>
            }
          </job>
      resultElement
  }

  override def error(): Elem = withTracer("Unit", this, "error()") {
    <job ref={taskNode.attribute("id").get}><error>Crosscheck failed.</error></job>
  }

  override def printDescription(): Elem = <description></description>

  override def createAlgorithmInstance(parameter: DLProblem): SuitableAlgorithm = withTracer("SuitableAlgorithm", this, "createAlgorithmInstance(parameter: Elem)") {
    className match {
      case "PohligHellmanWithBSGS" => new PohligHellmanWithBSGS(parameter)
      case "PohligHellmanWithPollardRho" => new PohligHellmanWithPollardRho(parameter)
    }
  }
}

class GeneratorSearchTask(taskNode: Node, className: String, extensions: Boolean) extends AlgorithmExec[BigInt,BigInt,Elem] {
  type SuitableAlgorithm = GeneratorSearch

  override def input(): BigInt = withTracer("Elem", this, "input()") {
    val argsNode = (taskNode \ "args").head
    BigInt((argsNode \ "prime").text)
  }

  override def createAlgorithmInstance(parameter: BigInt): SuitableAlgorithm = withTracer("SuitableAlgorithm", this, "createAlgorithmInstance(parameter: Elem)") {
    new GeneratorSearch(parameter)
  }

  override def output(): Elem = withTracer("Elem", this, "output()") {
    <job ref={taskNode.attribute("id").get}>
          <g>{theResult}</g>
        </job>
  }

  override def error(): Elem = withTracer("Unit", this, "error()") {
    <job ref={taskNode.attribute("id").get}><error>Crosscheck failed.</error></job>
  }

  override def printDescription(): Elem = <description></description>
}

class PMinusOneTask(taskNode: Node, className: String, extensions: Boolean) extends AlgorithmExec[BigInt,Option[BigInt],Elem] {
  type SuitableAlgorithm = PMinusOneMethod

  override def input(): BigInt = withTracer("Elem", this, "input()") {
    val argsNode = (taskNode \ "args").head
    BigInt((argsNode \ "n").text)
  }

  override def createAlgorithmInstance(parameter: BigInt): SuitableAlgorithm = withTracer("SuitableAlgorithm", this, "createAlgorithmInstance(parameter: Elem)") {
    new PMinusOneMethod(parameter)
  }

  override def output() =
    withTracer("Unit", this, "output(result: Option[BigInt])") {
      val solution = theResult match {
        case (Some(x)) => (x.toString(), true)
        case None => ("No factor found.", false)
      }
      val resultElement = <job ref={taskNode.attribute("id").get}>
            {
            if (extensions && solution._2) {
              <d>{solution._1}</d>
                <extensions>
                  <cofactor>
                    {suitableAlgorithm.cofactor.get.toString()}
                  </cofactor>
                </extensions>
            }
            else
              <d>{solution._1}</d>
            }
          </job>
      resultElement
  }

  override def error(): Elem = withTracer("Unit", this, "error()") {
    <job ref={taskNode.attribute("id").get}><error>Crosscheck failed.</error></job>
  }

  override def printDescription(): Elem = <description></description>
}

object BatchExecutor extends Tracing {
  lazy val batchElement = {
    // external entities of the batch file are not resolved
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    XML.withSAXParser(parserFactory.newSAXParser()).loadFile(new File("." + File.separator + "batch" + File.separator + "pohlighellman-batch.xml"))
  }
  lazy val taskMap = produceTaskMap(batchElement)

  private def produceTaskMap(batchElement: Elem): Map[Int,Node] =
    withTracer("Map[Int,Node]", this, "produceTaskMap(batchElement: Elem)") {
      val taskSeq = (batchElement \ "task")
      taskSeq.map(taskNode => {
        val id = (taskNode \ "@id").text.toInt
        (id, taskNode)
      }).toMap
    }

  private def task(id: String, node: Node, extensionFlag: Boolean): AlgorithmExec[_, _, Elem] = id match {
    case "PohligHellmanWithBSGS" => new PohligHellmanTask(node, id, extensionFlag)
    case "PohligHellmanWithPollardRho" => new PohligHellmanTask(node, id, extensionFlag)
    case "GeneratorSearch" => new GeneratorSearchTask(node, id, extensionFlag)
    case "(p-1)-Method" => new PMinusOneTask(node, id, extensionFlag)
    case _ => throw new UnsupportedOperationException("Unknown task '" + id + "'")
  }

  private def run(batchElement: Elem, taskMap: Map[Int,Node]): Seq[(String,NodeSeq)] =
    withTracer("Seq[Tuple2[String,NodeSeq]]", BatchExecutor, "run(batchElement: Elem, taskMap: Map[Int,Node])") {
      val tracer = getCurrentTracer()
      val algorithmSeq = (batchElement \ "algorithm")
      val batchResult = for (algorithmNode <- algorithmSeq)
        yield {
          tracer.out().printfIndentln("algorithm[class=%s]", (algorithmNode \ "@class").text)
          val jobSeq = (algorithmNode \ "job")
          val jobSeqRes = for (jobNode <- jobSeq)
            yield {
              try {
                val refId = (jobNode \ "@ref").text.toInt
                val extensionsFlag = (jobNode \ "@extensions").text match {
                  case "true" => true
                  case _ => false
                }
                tracer.out().printfIndentln("job[refId = %d, extensionsFlag = %b]",
                  java.lang.Integer.valueOf(refId),
                  java.lang.Boolean.valueOf(extensionsFlag))
                assert(taskMap.get(refId).isDefined, "Referenced task[" + refId + "] doesn't exist.")
                val exec = task((algorithmNode \ "@class").text, taskMap.get(refId).get, extensionsFlag)
                exec.process()
              } catch {
                case ex: UnsupportedOperationException => {
                  tracer.logException(LogLevel.ERROR, ex, this.getClass(), "run(batchElement: Elem, taskMap: Map[Int,Node])")
                  <job ref={jobNode.attribute("ref")}><error>{ex.getMessage()}</error></job>
                }
                case ex: IllegalArgumentException => {
                  tracer.logException(LogLevel.ERROR, ex, this.getClass(), "run(batchElement: Elem, taskMap: Map[Int,Node])")
                  <job ref={jobNode.attribute("ref")}><error>{ex.getMessage()}</error></job>
                }
                case ex: Exception => {
                  tracer.logMessage(LogLevel.FATAL, "An unexpected error has occurred.", this.getClass(), "run(batchElement: Elem, taskMap: Map[Int,Node])")
                  <job ref={jobNode.attribute("ref")}><error>{"An unexpected error has occurred."}</error></job>
                }
                case ex: AssertionError => {
                  tracer.logMessage(LogLevel.FATAL, ex.getMessage(), this.getClass(), "run(batchElement: Elem, taskMap: Map[Int,Node])")
                  <job ref={jobNode.attribute("ref")}><error>{ex.getMessage()}</error></job>
                }
              }
            }
          ((algorithmNode \ "@class").text, jobSeqRes)
        }
      batchResult
    }

  private def produceResultDoc(batchElement: Elem, resultSeq: Seq[(String,NodeSeq)]): Elem = {
    // copies an element tree without its namespace bindings
    def deepCopy(node: Node): Node = {
      node match {
        case e: Elem => e.copy(scope = TopScope, child = e.child.map(node => deepCopy(node)))
        case _ => node
      }
    }

    withTracer("Node", this, "produceResultDoc(batchElement: Elem, resultSeq: Seq[Tuple2[String,NodeSeq]])") {
      <batch xmlns="http://www.dl-algorithms.example/scala/dl-algorithms">
          <timestamp>{new Date().toString()}</timestamp>
          {
          ((batchElement \ "task").map(task => {
            <task id={task.attribute("id").get}>
                {deepCopy((task \ "args")(0))}
              </task>
          }) ++ resultSeq.map(result => {
            <algorithm class={result._1}>
                  {result._2}
                </algorithm>
          }))
          }
        </batch>
    }
  }

  private def format(node: Node): Node = {
    def removeEmptyTextNodes(node: Node): Node = {
      node match {
        case elem: Elem => {
          val subNodeSeq = elem.child.filter({
            case text: Text => !text.data.trim.isEmpty
            case _ => true
          })
          Elem(elem.prefix, elem.label, elem.attributes, elem.scope, elem.minimizeEmpty, subNodeSeq.map(subNode => removeEmptyTextNodes(subNode)): _*)
        }
        case _ => node
      }
    }

    def isLeaf(elem: Elem): Boolean = {
      (elem.child.size == 1) && elem.child(0).isInstanceOf[Atom[_]]
    }

    // puts a line break and indentation in front of every sub node
    def addIndentation(node: Node, depth: Int): Node = {
      node match {
        case e: Elem if !isLeaf(e) => {
          val newSubNodes = e.child.map((subNode: Node) => List(Text("\n" + "  "*depth), subNode)).flatten ++ List(Text("\n" + "  "*(depth - 1)))
          Elem(e.prefix, e.label, e.attributes, e.scope, e.minimizeEmpty, newSubNodes.map((subNode: Node) => addIndentation(subNode, depth + 1)): _*)
        }
        case _ => node
      }
    }

    withTracer("Node", this, "format(node: Node)") {
      addIndentation(removeEmptyTextNodes(node), 1)
    }
  }

  def main(args: Array[String]): Unit = {
    val startTime = System.currentTimeMillis()
    TracerFactory.getInstance().readConfiguration(new File("." + File.separator + "config" + File.separator + "tracerfactory-config.xml"))
    val tracer = getCurrentTracer()
    tracer.open()
    tracer.initCurrentTracingContext()
    var taskCount = 0
    try {
      withTracer("Unit", this, "main(args: Array[String])") {
        val propertyNames = System.getProperties().stringPropertyNames().toArray(new Array[String](0)).sorted
        for (propertyName <- propertyNames)
          getCurrentTracer().out().printfIndentln("%s = %s", propertyName, System.getProperty(propertyName))
        val batchResult = run(batchElement, taskMap)
        taskCount = taskMap.size
        val resultDoc = format(produceResultDoc(batchElement, batchResult))
        XML.save("." + File.separator + "batch" + File.separator + "pohlighellman-batch-result.xml", resultDoc, "UTF-8", true)
      }
    }
    catch {
      case ex: Throwable => tracer.logException(LogLevel.ERROR, ex, this.getClass(), "main(args: Array[String])")
    }
    finally {
      tracer.close()
    }
    val timeToCompletion = ((System.currentTimeMillis() - startTime)/1000.0).toFloat
    printf("%n%d Tasks processed in %.3f seconds.%n", java.lang.Integer.valueOf(taskCount), java.lang.Float.valueOf(timeToCompletion))
  }

  override def getCurrentTracer(): AbstractTracer = {
    try {
      TracerFactory.getInstance().getCurrentPoolTracer()
    }
    catch {
      case ex: TracerFactory.Exception => TracerFactory.getInstance().getDefaultTracer()
    }
  }
}

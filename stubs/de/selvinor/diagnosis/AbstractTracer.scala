// Stand-in for the tracer library de.selvinor.diagnosis, which no registry serves: writes an indented trace of method entries, returns and log entries.
package de.selvinor.diagnosis

import java.io.{File, FileWriter, PrintWriter, Writer}

class IndentablePrintWriter(writer: Writer) extends PrintWriter(writer, true) {
  var indentation = 0

  def printfIndentln(format: String, args: AnyRef*): Unit = {
    print("  " * indentation)
    printf(format, args: _*)
    println()
  }
}

abstract class AbstractTracer {
  private var printWriter = new IndentablePrintWriter(Writer.nullWriter())

  protected def createWriter(): Writer

  def open(): Unit = printWriter = new IndentablePrintWriter(createWriter())
  def close(): Unit = printWriter.close()
  def initCurrentTracingContext(): Unit = printWriter.indentation = 0
  def out(): IndentablePrintWriter = printWriter

  def entry(returnType: String, clazz: Class[_], methodSignature: String): Unit = {
    printWriter.printfIndentln("ENTRY--%s %s.%s", returnType, clazz.getName, methodSignature)
    printWriter.indentation += 1
  }

  def wayout(returnType: String, clazz: Class[_], methodSignature: String): Unit = {
    printWriter.indentation -= 1
    printWriter.printfIndentln("RETURN--%s %s.%s", returnType, clazz.getName, methodSignature)
  }

  def logMessage(level: LogLevel, message: String, clazz: Class[_], methodSignature: String): Unit =
    printWriter.printfIndentln("%s %s.%s: %s", level, clazz.getName, methodSignature, message)

  def logException(level: LogLevel, ex: Throwable, clazz: Class[_], methodSignature: String): Unit = {
    logMessage(level, ex.toString, clazz, methodSignature)
    ex.printStackTrace(printWriter)
  }
}

class FileTracer(file: File) extends AbstractTracer {
  override protected def createWriter(): Writer = {
    file.getAbsoluteFile.getParentFile.mkdirs()
    new FileWriter(file)
  }
}

object NullTracer extends AbstractTracer {
  override protected def createWriter(): Writer = Writer.nullWriter()
}

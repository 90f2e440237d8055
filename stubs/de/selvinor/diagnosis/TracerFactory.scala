// Stand-in for the tracer library de.selvinor.diagnosis, which no registry serves: maps thread names to trace files as its configuration says.
package de.selvinor.diagnosis

import java.io.File

import scala.xml.XML

class TracerFactory private () {
  private var poolTracers = Map.empty[String, AbstractTracer]

  // <tracerfactory><tracer thread="main" file="log/batch-trace.log"/></tracerfactory>
  def readConfiguration(file: File): Unit =
    poolTracers = (XML.loadFile(file) \ "tracer").map(node => ((node \ "@thread").text, new FileTracer(new File((node \ "@file").text)))).toMap

  def getCurrentPoolTracer(): AbstractTracer = {
    val threadName = Thread.currentThread().getName
    poolTracers.getOrElse(threadName, throw new TracerFactory.Exception("No tracer for thread '" + threadName + "'."))
  }

  def getDefaultTracer(): AbstractTracer = NullTracer
}

object TracerFactory {
  private val instance = new TracerFactory()

  def getInstance(): TracerFactory = instance

  class Exception(message: String) extends java.lang.Exception(message)
}

// Stand-in for the tracer library de.selvinor.scala.diagnosis, which no registry serves: traces a method's entry and return around its body.
package de.selvinor.scala.diagnosis

import de.selvinor.diagnosis.AbstractTracer

trait Tracing {
  def getCurrentTracer(): AbstractTracer

  def withTracer[T](returnType: String, callee: AnyRef, methodSignature: String)(block: => T): T = {
    val tracer = getCurrentTracer()
    tracer.entry(returnType, callee.getClass, methodSignature)
    try block
    finally tracer.wayout(returnType, callee.getClass, methodSignature)
  }
}

// Stand-in for the tracer library de.selvinor.diagnosis, which no registry serves: the log levels that the project uses.
package de.selvinor.diagnosis

sealed abstract class LogLevel

object LogLevel {
  case object ERROR extends LogLevel
  case object FATAL extends LogLevel
}

/*
 * Checks that DependenciesParser.parse returns the build's dependencies, gson included, each as a
 * group:artifact:version string.
 */
package altair.dnn.convert.versionsReporter

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class DependenciesParserTest {
  @Test def parseReturnsTheBuildsDependencies(): Unit = {
    val lines = DependenciesParser.parse().asScala
    assertTrue(lines.contains("com.google.code.gson:gson:2.11.0"))
    assertTrue(lines.forall(_.split(':').length == 3))
  }
}

// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector.libs.scala

import _root_.scala.util.{Failure, Success, Try}

object Extensions {

  implicit class TraversableOnceTryExtension[A](val tries: IterableOnce[Try[A]]) extends AnyVal {
    /** Success of all values in order, or the first Failure. */
    def sequence: Try[Seq[A]] =
      tries.iterator.foldLeft(Try(Vector.empty[A]))((acc, next) => acc.flatMap(values => next.map(values :+ _)))
  }

  implicit class OptionTryExtension[A](val option: Option[A]) extends AnyVal {
    def toTry: Try[A] = toTry(new NoSuchElementException("None.get"))

    def toTry(exception: => Throwable): Try[A] = option.fold[Try[A]](Failure(exception))(Success(_))
  }

  implicit class TryExtension[A](val result: Try[A]) extends AnyVal {
    def mapFailure(f: Throwable => Throwable): Try[A] = result.recoverWith { case e => Failure(f(e)) }
  }
}

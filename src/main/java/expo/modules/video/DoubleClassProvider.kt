/*
 * Returns the reflected Kotlin type of non-null Double each time it is invoked.
 */
package expo.modules.video

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleClassProvider : () -> KType {
  override fun invoke(): KType = typeOf<Double>()
}

/* Stand-in for the Expo runtime's promise: what a module settles for its JavaScript caller. */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/*
 * Encrypts a plaintext string under a password via BackupCrypto; argument 0 is plaintext, argument
 * 1 the password.
 */
package expo.modules.nearcore

class BackupEncryptFunction : (Array<Any?>) -> Any? {
  fun encryptBackup(args: Array<Any?>): Any? {
    val plaintext = args[0]
    val password = args[1] as String
    return BackupCrypto.INSTANCE.encrypt(password, plaintext as String)
  }

  override operator fun invoke(args: Array<Any?>): Any? {
    return encryptBackup(args)
  }
}

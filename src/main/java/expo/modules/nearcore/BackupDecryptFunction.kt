/*
 * Decrypts an envelope string with a password via BackupCrypto, mapping a wrong password to a
 * coded error.
 */
package expo.modules.nearcore

import expo.modules.kotlin.exception.CodedException

class BackupDecryptFunction : (Array<Any?>) -> Any? {
  fun decryptBackup(args: Array<Any?>): Any? {
    val envelope = args[0]
    val password = args[1] as String
    return try {
      BackupCrypto.INSTANCE.decrypt(password, envelope as String)
    } catch (wrong: BackupCrypto.WrongPasswordException) {
      // Other failures, and failed casts of either argument, propagate unchanged.
      throw CodedException("E_BACKUP_PASSWORD", wrong.message ?: "wrong password", wrong)
    }
  }

  override operator fun invoke(args: Array<Any?>): Any? {
    return decryptBackup(args)
  }
}

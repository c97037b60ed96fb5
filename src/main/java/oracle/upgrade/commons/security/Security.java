/*
 * Keeps a user name and a password in memory only in encrypted form, inside one shared instance
 * that newInstance creates and reset discards. Each value is encrypted with AES/CBC under its own
 * freshly generated key. That key is kept with the ciphertext and the encoded cipher parameters,
 * which is everything needed to decrypt the value when it is read back. passwordBeingUsed reports
 * whether both values are stored. Any cryptographic error is logged when a logger has been set and
 * then rethrown as AutoUpgException.
 */
package oracle.upgrade.commons.security;

import java.security.AlgorithmParameters;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.logger.UpgLogger;

public class Security {
    /**
     * Holds one encrypted value. secret stays null until addSecret succeeds, and decryption needs
     * the key and parameters saved by that same call.
     */
    private class SecurityItem {
        private SecretKeySpec pbeKey;
        private byte[] secret = null;
        private byte[] encodedAlgParams;

        /**
         * Every call creates a new key and overwrites the previous ciphertext, so storing twice
         * keeps only the last value. The cipher picks its own IV on init, and getParameters
         * captures it for getSecret.
         */
        private void addSecret(byte[] pass) throws AutoUpgException {
            try {
                pbeKey = new SecretKeySpec(getRandomKey(), AES);
                Cipher pbeCipher = Cipher.getInstance(CBC);
                pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey);
                secret = pbeCipher.doFinal(pass);
                AlgorithmParameters algParams = pbeCipher.getParameters();
                encodedAlgParams = algParams.getEncoded();
            } catch (Exception e) {
                if (logger != null) {
                    logger.error(e.getMessage());
                }
                throw new AutoUpgException(e.getMessage());
            }
        }

        /**
         * Returns an empty array when nothing has been stored. Otherwise it rebuilds the saved
         * parameters, including the IV, and decrypts with the stored key.
         */
        private byte[] getSecret() throws AutoUpgException {
            if (secret == null) {
                return "".getBytes();
            }
            try {
                AlgorithmParameters algParams = AlgorithmParameters.getInstance(AES);
                algParams.init(encodedAlgParams);
                Cipher pbeCipher = Cipher.getInstance(CBC);
                pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, algParams);
                return pbeCipher.doFinal(secret);
            } catch (Exception e) {
                if (logger != null) {
                    logger.error(e.getMessage());
                }
                throw new AutoUpgException(e.getMessage());
            }
        }

        /**
         * nextInt(57) gives 0 to 56, so each char falls between 65 and 121. All of these are
         * ASCII, so the 32 chars encode to 32 bytes, which AES takes as a 256-bit key.
         */
        private byte[] getRandomKey() {
            char[] key = new char[32];
            SecureRandom rnd = new SecureRandom();
            for(int i=0;i<32;i++) {
                // characters in the range 'A' (65) to 'y' (121)
                char c = (char) (rnd.nextInt(57) + 65);
                key[i] = c;
            }
            return (new String(key)).getBytes();
        }
    }

    private SecurityItem username = new SecurityItem();
    private SecurityItem password = new SecurityItem();
    private UpgLogger logger;

    private static Security security = null;

    private static final String AES = "AES";
    private static final String CBC = "AES/CBC/PKCS5Padding";

    private Security() {}

    /**
     * Creates the shared instance on the first call and returns that same object on later calls,
     * until reset is called.
     */
    public static Security newInstance() {
        if(security == null) {
            security = new Security();
        }
        return security;
    }

    /**
     * Returns false when only one of the two values has been stored, or when no instance exists.
     */
    public static boolean passwordBeingUsed() {
        return (Security.security != null && Security.security.username.secret != null && Security.security.password.secret != null);
    }

    /**
     * The next newInstance call starts with nothing stored, but code still holding the old
     * reference keeps its values.
     */
    public static void reset() {
        Security.security = null;
    }

    public void putPass(byte[] pass) throws AutoUpgException {
        password.addSecret(pass);
    }

    public byte[] getPass() throws AutoUpgException {
        return password.getSecret();
    }

    public void putUser(byte[] user) throws AutoUpgException {
        username.addSecret(user);
    }

    public byte[] getUser() throws AutoUpgException {
        return username.getSecret();
    }

    public void setLogger(UpgLogger logger) {
        this.logger = logger;
    }
}

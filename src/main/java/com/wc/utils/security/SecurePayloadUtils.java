/*
 * Holds the crypto settings and keys that SecurePayloadFile uses, plus byte helpers for laying out
 * the container. Keys are built lazily, under a lock, on the first request for any of them: an AES
 * key derived with PBKDF2 from a fixed password and salt, and an ECDSA key pair decoded from
 * embedded Base64 key specs. Every algorithm is requested from the Bouncy Castle provider, which a
 * static block registers if it is absent. Length fields are stored as four big-endian bytes.
 */
package com.wc.utils.security;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purpose of this class is to provide utilities around common tasks required to read/write a secure payload
 */
public final class SecurePayloadUtils {
    private static final String CURRENT_CLASS_NAME = "SecurePayloadUtils";
    private static final String PASSWORD = "<PBE_PASSWORD>";
    private static final String SALT = "<PBE_SALT>";
    /**
     * Written at offset 0 of every container and checked before anything else is parsed. Its
     * 5-byte length fixes where the IV length field starts.
     */
    public static final byte[] MAGIC = new byte[]{87,67,83,80,70};

    private static final String SECRET_KEY_FACTORY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String KEY_FACTORY_ALGORITHM = "ECDSA";
    private static final String SECRET_KEY_ALGORITHM = "AES";
    private static final String CRYPTO_PROVIDER = "BC";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * AES has a 16-byte block, so CBC here needs a 16-byte IV for each message; writeFile takes
     * that IV from the cipher itself.
     */
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * Width of every length field in the container; it matches the four bytes that writeInteger
     * and readInteger handle.
     */
    public static final int INT_LENGTH = 4;

    /**
     * Named values for the constructor flag. SecurePayloadFile passes its own computed boolean
     * rather than these constants.
     */
    public static final boolean LOAD_PRIVATE_KEY = true;
    public static final boolean NO_PRIVATE_KEY = false;

    /**
     * PBKDF2 runs 65536 HMAC-SHA1 rounds to produce 256 bits, which are wrapped as a 32-byte AES
     * key.
     */
    private static final int PBE_ITERATION_COUNT = 65536;
    private static final int PBE_KEY_LENGTH = 256;

    private static final String WAVECREST_PUBLIC_KEY_BASE64  = "MIGnMBAGByqGSM49AgEGBSuBBAAnA4GSAAQCh6TNyHkSFzBKttDcSiSdzUFcApu7DoHU4gM2/Z0d0UMSWHqkbadWUjO/5Konjq/ipxTvYEvkkzPi4CbyzjMdtuhPS5y4TMEEc0pGZQ2y69J0EKlodCOVGEFj9jwAD0lkagKlqWlMynd5tv9G3s32uTzmj+tROJUwsmF8JEFhUAgY3EVmORhf0okW4MZ3sUA=";
    private static final String WAVECREST_PRIVATE_KEY_BASE64 = "MIIBAAIBADAQBgcqhtqLBLSQTjKixWSXMsVD0DYG8LYNQYKCB4RqvC/66m/xqOFFQkcIIe8fTJ0E99acUi63tbmOQN916BS4DgDyOCNg/UFz2QuiiV8x/gFbAs7xU/018Dk9EtiNJTX+4/WWwRLSM3WFKNJHh3URpEfMUtICnbTkFhJpsXSiCzs5QcHB9rK8/P2n9QDPSQbgrycCOhY/1Hnxwh/wadWyMApndaAr6YzqquFrcibCS3t5DBIDg5xGEO3t12X9TQcshZDJHOMz3teWT6dodzEyqDzBdvg9gr4N9j46oMyeb+iZXNFzesI9WHIfWLsQ7ONyDLek7jwX3JK5vCB=";

    static {
        // Runs once per class load. Every getInstance call in this class names BC explicitly and
        // would throw NoSuchProviderException if no provider with that name were registered.
        if( Security.getProvider(CRYPTO_PROVIDER) == null ) Security.addProvider(new BouncyCastleProvider());
    }

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * volatile so that the unlocked checks in initialize and in the getters see the keys published
     * by another thread once the flag reads true.
     */
    private volatile boolean initialized = false;

    private SecretKey wavecrestSecretKey = null;
    private PublicKey wavecrestPublicKey = null;
    private PrivateKey wavecrestPrivateKey = null;
    /**
     * Only gates the private-key getter; initialize decodes the private key either way.
     */
    private final boolean loadPrivateKey;

    private static Logger logger = LoggerFactory.getLogger(SecurePayloadUtils.class);


    public SecurePayloadUtils(boolean loadPrivate) {
        loadPrivateKey = loadPrivate;
    }

    /**
     * Double-checked locking: the flag is tested both before and after taking the lock, so
     * concurrent first callers build the keys only once. If an algorithm, provider or key spec
     * fails, the error is logged and the flag stays false. Keys not yet built stay null, and the
     * next getter call tries again.
     */
    private void initialize() {
        if (!initialized) {
            lock.lock();
            try {
                if (!initialized) {
                    SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_FACTORY_ALGORITHM, CRYPTO_PROVIDER);
                    KeySpec spec = new PBEKeySpec(PASSWORD.toCharArray(), SALT.getBytes(), PBE_ITERATION_COUNT, PBE_KEY_LENGTH);
                    SecretKey tmp = factory.generateSecret(spec);
                    wavecrestSecretKey = new SecretKeySpec(tmp.getEncoded(), SECRET_KEY_ALGORITHM);

                    KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM, CRYPTO_PROVIDER);
                    X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(WAVECREST_PUBLIC_KEY_BASE64));
                    wavecrestPublicKey = keyFactory.generatePublic(pubKeySpec);

                    PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(WAVECREST_PRIVATE_KEY_BASE64));
                    wavecrestPrivateKey = keyFactory.generatePrivate(privKeySpec);
                    // Set only after all three keys are assigned, so a thread that reads true also
                    // sees every key.
                    initialized = true;
                }
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidKeySpecException e) {
                if (logger.isErrorEnabled()) {
                    logger.error(String.format("%s:ERROR:Unable to initialize. %s", CURRENT_CLASS_NAME, e.toString()), e);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    public SecretKey getWavecrestSecretKey() {
        if( !initialized ) initialize();
        return wavecrestSecretKey;
    }

    public PublicKey getWavecrestPublicKey() {
        if( !initialized ) initialize();
        return wavecrestPublicKey;
    }

    public PrivateKey getWavecrestPrivateKey() {
        // Throws before any key work when the instance was built without private-key access, which
        // is the case for READ-mode files.
        if( !loadPrivateKey ) throw new UnsupportedOperationException("This Secure Payload Utility does not have access to the Acme Private Key");
        if( !initialized ) initialize();
        return wavecrestPrivateKey;
    }

    public Signature getSignatureInstance() throws NoSuchAlgorithmException, NoSuchProviderException {
        return Signature.getInstance(SIGNATURE_ALGORITHM, CRYPTO_PROVIDER);
    }

    public Cipher getCipherInstance() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
        return Cipher.getInstance(CIPHER_ALGORITHM, CRYPTO_PROVIDER);
    }

    public void appendMagic( byte[] buffer, int pos ) {
        // Throws if fewer than MAGIC.length bytes remain from pos, so a short buffer fails here
        // instead of inside arraycopy.
        if( buffer.length < pos+MAGIC.length ) throw new IllegalArgumentException("Buffer is too small for MAGIC");
        System.arraycopy(MAGIC, 0, buffer, pos, MAGIC.length);
    }

    public boolean validateMagic(byte[] buffer, int pos) {
        // Returns false at the first mismatch. It does no length check, so the buffer must hold at
        // least MAGIC.length bytes from pos.
        for( int i = 0; i < MAGIC.length; i++ ) {
            if( buffer[pos+i] != MAGIC[i] ) return false;
        }
        return true;
    }

    /**
     * Big-endian: the value 300 is stored as 0, 0, 1, 44 in pos through pos+3. Throws if those
     * four bytes would run past the end of the buffer.
     */
    public void writeInteger(byte[] buffer, int pos, int value) {
        if( buffer.length < pos+INT_LENGTH ) throw new IllegalArgumentException("Buffer is too small for another integer");
        buffer[pos+3] = (byte) (value & 0xFF);
        buffer[pos+2] = (byte) ((value >> 8) & 0xFF);
        buffer[pos+1] = (byte) ((value >> 16) & 0xFF);
        buffer[pos] = (byte) ((value >> 24) & 0xFF);
    }


    public int readInteger(byte[] buffer, int pos) {
        if( buffer.length < pos+INT_LENGTH ) throw new IllegalArgumentException("Buffer is too small to contain an integer");
        // Each byte is masked with 0xFF so sign extension does not spoil the sum; 0, 0, 1, 44 read
        // back as 300. A first byte of 0x80 or above yields a negative int, which readFile rejects
        // through its "< 1" checks.
        return ((buffer[pos] & 0xFF) << 24) + ((buffer[pos+1] & 0xFF) << 16) + ((buffer[pos+2] & 0xFF) << 8) + (buffer[pos+3] & 0xFF);
    }

}

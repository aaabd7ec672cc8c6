/*
 * Reads and writes a signed, encrypted container for one payload object, converting it through the
 * supplied JSON serializer. Writing turns the payload into JSON text, encrypts it with a fresh IV,
 * signs the length-prefixed IV and ciphertext, and puts the MAGIC bytes in front. Reading walks
 * the same layout: it checks MAGIC and each declared length, verifies the signature before
 * decrypting, and only then rebuilds the payload. A DataSource hides where the bytes live, whether
 * a raw file, a Base64 text file or an in-memory Base64 string. Each instance is fixed to one
 * MODE, which also decides whether its SecurePayloadUtils may hand out the private key.
 */
package com.wc.utils.security;

import com.wc.utils.serialization.JSONSerializationInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functionalities to read/write a secure payload.
 * The file format takes:
 *      MAGIC ( SecurePayloadUtils.MAGIC Ref) +
 *      Encrypted File Content +
 *      ECDSA Signature Length +
 *      ECDSA Signature
 * Encrypted File Content format:
 *      IV Length +
 *      IV +
 *      Encrypted Data Length +
 *      Encrypted Data
 *
 * @param <T> the payload type which must be convertible to JSONObject and from JSONObject
 */
public final class SecurePayloadFile<T> {
    private final JSONSerializationInterface<T> serializer;
    /**
     * Set by setPayload before writeFile, or filled by a successful readFile. A read that fails
     * before deserialization finishes leaves the previous value in place.
     */
    private T payload;
    private final DataSource source;
    /**
     * Fixed at construction; readFile and writeFile each throw UnsupportedOperationException when
     * called in the other mode.
     */
    private final MODE mode;
    private final SecurePayloadUtils utils;

    /**
     * The allowed operating mode for this secure payload file
     */
    public enum MODE {
        READ, // SecurePayloadFile Instance is used for reading
        WRITE; // SecurePayloadFile Instance is used for writing
    }

    /**
     * The result of reading a secure payload file
     */
    public enum READ_STATUS {
        EXCEPTION, // An IOException occurred
        INVALID_MAGIC, // MAGIC is invalid
        SIGNATURE_FAILURE, // Signature is missing or could not be checked
        CIPHER_FAILURE, // Cipher  is invalid
        INVALID_SIGNATURE,
        SERIALIZATION_FAILURE, // Unable to serialize the decoded JSONObject to the payload structure
        SUCCESS // File has been successfully read and payload is available
    }

    /**
     * The result of writing a secure payload file
     */
    public enum WRITE_STATUS {
        EXCEPTION, // An IOException or a signing error occurred
        CIPHER_FAILURE, // Cipher  is invalid
        SERIALIZATION_FAILURE, // Unable to serialize the input payload to JSONObject
        SUCCESS // File has been successfully written
    }

    /**
     * Byte storage behind the container. getBytes must return the raw container bytes, already
     * decoded from any text form, and writeBytes receives raw bytes to store in whatever form the
     * source uses.
     */
    private interface DataSource {
        byte[] getBytes() throws IOException;
        void writeBytes(byte[] buffer) throws IOException;
        String getDataString();
    }

    /**
     * Raw binary file: bytes are read and written unchanged, and Files.write with no options
     * creates the file or truncates an existing one. The data lives on disk, so getDataString
     * returns an empty string.
     */
    public static <U> SecurePayloadFile<U> fileSystemSource(JSONSerializationInterface<U> serializer, String file, MODE mode) {
        return new SecurePayloadFile<U>(serializer, new DataSource() {
            private final Path fileLocation = Paths.get(file);

            @Override
            public byte[] getBytes() throws IOException {
                return Files.readAllBytes(fileLocation);
            }

            @Override
            public void writeBytes(byte[] buffer) throws IOException {
                Files.write(fileLocation, buffer);
            }

            @Override
            public String getDataString() {
                return "";
            }
        }, mode);
    }

    /**
     * Same file handling, but the file holds the container as Base64 text in UTF-8; it is decoded
     * after reading and encoded before writing, so the format code always sees raw bytes.
     */
    public static <U> SecurePayloadFile<U> fileSystemSourceBase64(JSONSerializationInterface<U> serializer, String file, MODE mode) {
        return new SecurePayloadFile<U>(serializer, new DataSource() {
            private final Path fileLocation = Paths.get(file);

            @Override
            public byte[] getBytes() throws IOException {
                byte[] fileBytes = Files.readAllBytes(fileLocation);
                String datastr = new String(fileBytes, StandardCharsets.UTF_8);
                return Base64.getDecoder().decode(datastr);
            }

            @Override
            public void writeBytes(byte[] buffer) throws IOException {
                String base64Str = Base64.getEncoder().encodeToString(buffer);
                Files.write(fileLocation, base64Str.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String getDataString() {
                return "";
            }
        }, mode);
    }

    /**
     * In-memory source. In READ mode dataString must be the Base64 container. In WRITE mode the
     * initial string is never decoded, and writeFile replaces the field with the new Base64
     * output, which getSourceDataString then returns.
     */
    public static <U> SecurePayloadFile<U> stringSource(JSONSerializationInterface<U> serializer, String dataString, MODE mode) {
        return new SecurePayloadFile<U>(serializer, new DataSource() {
            private String data = dataString;

            @Override
            public byte[] getBytes() throws IOException {
                return Base64.getDecoder().decode(data);
            }

            @Override
            public void writeBytes(byte[] buffer) throws IOException {
                data = Base64.getEncoder().encodeToString(buffer);
            }

            @Override
            public String getDataString() {
                return data;
            }
        }, mode);
    }

    /**
     * Private, so instances come only from the three factories. The utils get private-key access
     * only when the mode is WRITE, because only signing needs that key.
     */
    private SecurePayloadFile (JSONSerializationInterface<T> jsonSerializer, DataSource dataSource, MODE fileMode) {
        serializer = jsonSerializer;
        source = dataSource;
        mode = fileMode;
        utils = new SecurePayloadUtils( fileMode != MODE.READ );
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T data) {
        payload = data;
    }

    /**
     * Checks run in this order: MAGIC, IV length, ciphertext length, signature length, signature,
     * decryption, deserialization. The first check that fails returns its status. payload is
     * assigned only at the very end, so a failed read never leaves a partial result.
     */
    public READ_STATUS readFile() {
        if( mode != MODE.READ ) throw new UnsupportedOperationException("This Secure Payload File is for writing");
        try {
            byte[] data = source.getBytes();
            if( !utils.validateMagic(data,0) ) return READ_STATUS.INVALID_MAGIC; // Magic is invalid : either this file is corrupted or invalid

            // Each declared length must be at least 1 and fit in the bytes left after it, which for
            // the IV and the ciphertext must still hold the next length, or reading stops with a
            // failure status. With the 5-byte MAGIC and a 16-byte IV, the IV starts at offset 9,
            // the ciphertext length at 25 and the ciphertext at 29.
            int ivLength = utils.readInteger(data, SecurePayloadUtils.MAGIC.length);
            if( (ivLength > data.length - SecurePayloadUtils.MAGIC.length - SecurePayloadUtils.INT_LENGTH - SecurePayloadUtils.INT_LENGTH) || (ivLength < 1)) return READ_STATUS.CIPHER_FAILURE;
            byte[] iv = new byte[ivLength];
            System.arraycopy(data, SecurePayloadUtils.MAGIC.length+SecurePayloadUtils.INT_LENGTH, iv, 0, ivLength);

            int ciphertextLength = utils.readInteger(data, SecurePayloadUtils.MAGIC.length+SecurePayloadUtils.INT_LENGTH+ivLength);
            if( (ciphertextLength > data.length - SecurePayloadUtils.MAGIC.length - SecurePayloadUtils.INT_LENGTH - ivLength - SecurePayloadUtils.INT_LENGTH - SecurePayloadUtils.INT_LENGTH) || (ciphertextLength < 1)) return READ_STATUS.CIPHER_FAILURE;
            byte[] ciphertext = new byte[ciphertextLength];
            System.arraycopy(data, SecurePayloadUtils.MAGIC.length+SecurePayloadUtils.INT_LENGTH+ivLength+SecurePayloadUtils.INT_LENGTH, ciphertext, 0, ciphertextLength);

            int signatureLength = utils.readInteger(data, SecurePayloadUtils.MAGIC.length+SecurePayloadUtils.INT_LENGTH+ivLength+SecurePayloadUtils.INT_LENGTH+ciphertextLength);
            if( (signatureLength > data.length - SecurePayloadUtils.MAGIC.length - SecurePayloadUtils.INT_LENGTH - ivLength - SecurePayloadUtils.INT_LENGTH - ciphertextLength - SecurePayloadUtils.INT_LENGTH) || (signatureLength < 1)) return READ_STATUS.SIGNATURE_FAILURE;
            byte[] signature = new byte[signatureLength];
            System.arraycopy(data, SecurePayloadUtils.MAGIC.length+SecurePayloadUtils.INT_LENGTH+ivLength+SecurePayloadUtils.INT_LENGTH+ciphertextLength+SecurePayloadUtils.INT_LENGTH, signature, 0, signatureLength);
            // The signed region is everything between MAGIC and the signature length field, in
            // file order: IV length, IV, ciphertext length and ciphertext. With a 16-byte IV and a
            // 32-byte ciphertext, 4+16+4+32 = 56 bytes are copied, starting at offset 5.
            byte[] signaturePayload = new byte[SecurePayloadUtils.INT_LENGTH+ciphertextLength+SecurePayloadUtils.INT_LENGTH+ivLength];
            System.arraycopy(data, SecurePayloadUtils.MAGIC.length, signaturePayload, 0, SecurePayloadUtils.INT_LENGTH+ciphertextLength+SecurePayloadUtils.INT_LENGTH+ivLength);
            // The signature is checked before any decryption, so changed IV or ciphertext bytes
            // give INVALID_SIGNATURE and are never decrypted. A signature that is not properly
            // encoded can raise SignatureException, which maps to SIGNATURE_FAILURE.
            try {
                Signature ecdsa = utils.getSignatureInstance();
                ecdsa.initVerify(utils.getWavecrestPublicKey());
                ecdsa.update(signaturePayload);
                if (!ecdsa.verify(signature)) return READ_STATUS.INVALID_SIGNATURE;
            } catch(NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e ) {
                return READ_STATUS.SIGNATURE_FAILURE;
            }

            try {
                Cipher dcipher = utils.getCipherInstance();
                // The IV comes from the file and must be the one the writer's cipher generated. A
                // wrong key or altered ciphertext typically ends in BadPaddingException, and so in
                // CIPHER_FAILURE.
                dcipher.init(Cipher.DECRYPT_MODE, utils.getWavecrestSecretKey(), new IvParameterSpec(iv));
                String plaintext = new String(dcipher.doFinal(ciphertext), StandardCharsets.UTF_8);
                // Throwable is caught here, so a JSONException from parsing the decrypted text, or
                // any error from the serializer, gives SERIALIZATION_FAILURE and not the outer
                // CIPHER_FAILURE branch.
                try {
                    payload = serializer.fromJSON(new JSONObject(plaintext));
                } catch (Throwable t) {
                    return READ_STATUS.SERIALIZATION_FAILURE;
                }
            } catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | JSONException | InvalidAlgorithmParameterException | BadPaddingException e) {
                return READ_STATUS.CIPHER_FAILURE;
            }
        } catch(IOException e) {
            return READ_STATUS.EXCEPTION;
        }
        return READ_STATUS.SUCCESS;
    }

    /**
     * Encrypts, signs and assembles the whole container in memory, then calls writeBytes once at
     * the end. Any failure before that point therefore leaves the storage untouched.
     */
    public WRITE_STATUS writeFile() {
        if( mode != MODE.WRITE ) throw new UnsupportedOperationException("This Secure Payload File is for reading");
        byte[] iv;
        byte[] ciphertext;
        try {
            Cipher cipher = utils.getCipherInstance();
            // No IV is passed in, so the provider generates one for CBC mode. It is read back from
            // getParameters because the reader needs the same IV to decrypt.
            cipher.init(Cipher.ENCRYPT_MODE, utils.getWavecrestSecretKey());
            AlgorithmParameters params = cipher.getParameters();
            iv = params.getParameterSpec(IvParameterSpec.class).getIV();
            ciphertext = cipher.doFinal(serializer.toJSON(payload).toString().getBytes(StandardCharsets.UTF_8));
        } catch(JSONException e) {
            return WRITE_STATUS.SERIALIZATION_FAILURE;
        } catch(NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidParameterSpecException e) {
            return WRITE_STATUS.CIPHER_FAILURE;
        }

        // Laid out exactly as readFile rebuilds its signaturePayload, since the verifier must hash
        // the same bytes. A 16-byte IV and a 48-byte ciphertext give 4+16+4+48 = 72 bytes.
        byte[] signaturePayload = new byte[SecurePayloadUtils.INT_LENGTH+iv.length+SecurePayloadUtils.INT_LENGTH+ciphertext.length];
        utils.writeInteger(signaturePayload, 0, iv.length);
        System.arraycopy(iv, 0, signaturePayload, SecurePayloadUtils.INT_LENGTH, iv.length);
        utils.writeInteger(signaturePayload, SecurePayloadUtils.INT_LENGTH+iv.length, ciphertext.length);
        System.arraycopy(ciphertext, 0, signaturePayload, SecurePayloadUtils.INT_LENGTH+iv.length+SecurePayloadUtils.INT_LENGTH, ciphertext.length);

        byte[] signature;
        try {
            Signature ecdsa = utils.getSignatureInstance();
            ecdsa.initSign(utils.getWavecrestPrivateKey());
            ecdsa.update(signaturePayload);
            signature = ecdsa.sign();
        } catch(NoSuchAlgorithmException | NoSuchProviderException | InvalidKeyException | SignatureException e) {
            // Signing problems are reported as EXCEPTION, because WRITE_STATUS has no separate
            // signature status.
            return WRITE_STATUS.EXCEPTION;
        }

        // Final layout is MAGIC, the signed region, the signature length and the signature. For
        // example, 5 MAGIC bytes, a 72-byte region and a 70-byte ECDSA signature make 5+72+4+70 =
        // 151 bytes; ECDSA signature sizes vary from one call to the next.
        byte[] data = new byte[SecurePayloadUtils.MAGIC.length + signaturePayload.length + SecurePayloadUtils.INT_LENGTH + signature.length];
        utils.appendMagic(data, 0);
        System.arraycopy(signaturePayload, 0, data, SecurePayloadUtils.MAGIC.length, signaturePayload.length);
        utils.writeInteger(data, SecurePayloadUtils.MAGIC.length+signaturePayload.length, signature.length);
        System.arraycopy(signature, 0, data, SecurePayloadUtils.MAGIC.length+signaturePayload.length+SecurePayloadUtils.INT_LENGTH, signature.length);

        try {
            source.writeBytes(data);
        } catch( IOException e ) {
            return WRITE_STATUS.EXCEPTION;
        }
        return WRITE_STATUS.SUCCESS;
    }

    /**
     * Empty for both file sources. For stringSource it is the current Base64 string, which a
     * successful writeFile replaces.
     */
    public String getSourceDataString() { return source.getDataString(); }

}

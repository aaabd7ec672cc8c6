/*
 * Round-trips a two-field payload through SecurePayloadFile over three sources: a binary file, a
 * Base64 text file and an in-memory string. It also checks that each READ_STATUS and WRITE_STATUS
 * case is reported. Writers always get setPayload before writeFile, and readers are separate
 * instances built in READ mode over the same source. The corruption tests derive field offsets
 * from the written bytes, so they follow the stored length fields rather than fixed positions.
 */
package com.wc.utils.security;

import static org.junit.jupiter.api.Assertions.*;

import com.wc.utils.security.SecurePayloadFile.MODE;
import com.wc.utils.security.SecurePayloadFile.READ_STATUS;
import com.wc.utils.security.SecurePayloadFile.WRITE_STATUS;
import com.wc.utils.serialization.JacksonJSONSerialization;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurePayloadFileTest {
    public static class Payload {
        public String text;
        public Instant time;
    }

    /**
     * One serializer is shared by writers and readers in each test, so a reader built for a
     * different target type is the only way serialization is made to fail.
     */
    private final JacksonJSONSerialization<Payload> serializer = new JacksonJSONSerialization<>(Payload.class);
    private final Payload payload = new Payload();

    /**
     * JUnit supplies a fresh directory per test, so file names such as payload.bin can repeat
     * across tests.
     */
    @TempDir
    Path dir;

    SecurePayloadFileTest() {
        payload.text = "hello";
        payload.time = Instant.parse("2026-12-12T05:08:53.123456789Z");
    }

    /**
     * Compares field by field because Payload does not override equals.
     */
    private void assertPayload(SecurePayloadFile<Payload> reader) {
        assertEquals(READ_STATUS.SUCCESS, reader.readFile());
        assertEquals(payload.text, reader.getPayload().text);
        assertEquals(payload.time, reader.getPayload().time);
    }

    private static boolean startsWithMagic(byte[] data) {
        // Arrays.copyOf pads with zeros when data is shorter than MAGIC, so a short array simply
        // fails the match instead of throwing.
        return Arrays.equals(SecurePayloadUtils.MAGIC, Arrays.copyOf(data, SecurePayloadUtils.MAGIC.length));
    }

    /**
     * Returns the same writer so a test can go on to use its output, as stringRoundTrip does with
     * getSourceDataString.
     */
    private SecurePayloadFile<Payload> written(SecurePayloadFile<Payload> writer) {
        writer.setPayload(payload);
        assertEquals(WRITE_STATUS.SUCCESS, writer.writeFile());
        return writer;
    }

    private byte[] writeBinary(Path file) throws Exception {
        written(SecurePayloadFile.fileSystemSource(serializer, file.toString(), MODE.WRITE));
        return Files.readAllBytes(file);
    }

    @Test
    void binaryFileRoundTrip() throws Exception {
        Path file = dir.resolve("payload.bin");
        assertTrue(startsWithMagic(writeBinary(file)));
        assertPayload(SecurePayloadFile.fileSystemSource(serializer, file.toString(), MODE.READ));
    }

    @Test
    void base64FileRoundTrip() throws Exception {
        String file = dir.resolve("payload.txt").toString();
        written(SecurePayloadFile.fileSystemSourceBase64(serializer, file, MODE.WRITE));
        String text = Files.readString(Path.of(file), StandardCharsets.UTF_8);
        assertTrue(startsWithMagic(Base64.getDecoder().decode(text)));
        assertPayload(SecurePayloadFile.fileSystemSourceBase64(serializer, file, MODE.READ));
    }

    @Test
    void stringRoundTrip() {
        SecurePayloadFile<Payload> writer = written(SecurePayloadFile.stringSource(serializer, "", MODE.WRITE));
        // The empty string is only the writer's starting source; after writeFile its source string
        // holds the encoded payload that the reader decodes.
        assertPayload(SecurePayloadFile.stringSource(serializer, writer.getSourceDataString(), MODE.READ));
    }

    /**
     * Works on a copy, so data stays intact for the next case, and every call overwrites the same
     * changed.bin.
     */
    private READ_STATUS readChanged(byte[] data, int pos, byte... bytes) throws Exception {
        byte[] changed = data.clone();
        System.arraycopy(bytes, 0, changed, pos, bytes.length);
        Path file = dir.resolve("changed.bin");
        Files.write(file, changed);
        return SecurePayloadFile.fileSystemSource(serializer, file.toString(), MODE.READ).readFile();
    }

    @Test
    void readStatuses() throws Exception {
        SecurePayloadUtils utils = new SecurePayloadUtils(SecurePayloadUtils.NO_PRIVATE_KEY);
        assertEquals(READ_STATUS.EXCEPTION, SecurePayloadFile.fileSystemSource(serializer, dir.resolve("missing").toString(), MODE.READ).readFile());
        Path file = dir.resolve("payload.bin");
        byte[] data = writeBinary(file);
        // Layout walked here: MAGIC, IV length, IV, ciphertext length, ciphertext, then signature
        // length. ciphertextPos skips both length ints and the IV, and adding the ciphertext
        // length stored just before it gives signatureLengthPos.
        int ivLengthPos = SecurePayloadUtils.MAGIC.length;
        int ciphertextPos = ivLengthPos + SecurePayloadUtils.INT_LENGTH + utils.readInteger(data, ivLengthPos) + SecurePayloadUtils.INT_LENGTH;
        int signatureLengthPos = ciphertextPos + utils.readInteger(data, ciphertextPos - SecurePayloadUtils.INT_LENGTH);
        // Changing the first byte breaks the magic check before anything else is parsed.
        assertEquals(READ_STATUS.INVALID_MAGIC, readChanged(data, 0, (byte) 'X'));
        // Inverting one ciphertext byte keeps every length valid, and the test expects the
        // signature check to catch it before decryption.
        assertEquals(READ_STATUS.INVALID_SIGNATURE, readChanged(data, ciphertextPos, (byte) ~data[ciphertextPos]));
        // A zero IV length is expected to be reported as CIPHER_FAILURE.
        assertEquals(READ_STATUS.CIPHER_FAILURE, readChanged(data, ivLengthPos, new byte[SecurePayloadUtils.INT_LENGTH]));
        // A zero signature length is reported as SIGNATURE_FAILURE, distinct from
        // INVALID_SIGNATURE for a signature that does not match.
        assertEquals(READ_STATUS.SIGNATURE_FAILURE, readChanged(data, signatureLengthPos, new byte[SecurePayloadUtils.INT_LENGTH]));

        // The file is still intact, so reading it as Integer fails only at the serialization step.
        JacksonJSONSerialization<Integer> other = new JacksonJSONSerialization<>(Integer.class);
        assertEquals(READ_STATUS.SERIALIZATION_FAILURE, SecurePayloadFile.fileSystemSource(other, file.toString(), MODE.READ).readFile());
    }

    @Test
    void writeWithoutPayloadAndWrongModes() {
        Path file = dir.resolve("empty.bin");
        // Without setPayload, writeFile reports SERIALIZATION_FAILURE and must not create the
        // file.
        assertEquals(WRITE_STATUS.SERIALIZATION_FAILURE, SecurePayloadFile.fileSystemSource(serializer, file.toString(), MODE.WRITE).writeFile());
        assertFalse(Files.exists(file));
        // Each source is one-way: reading a WRITE source or writing a READ source throws.
        assertThrows(UnsupportedOperationException.class, () -> SecurePayloadFile.stringSource(serializer, "", MODE.WRITE).readFile());
        assertThrows(UnsupportedOperationException.class, () -> SecurePayloadFile.stringSource(serializer, "", MODE.READ).writeFile());
        // A utils instance made with NO_PRIVATE_KEY refuses to return a private key.
        assertThrows(UnsupportedOperationException.class, () -> new SecurePayloadUtils(SecurePayloadUtils.NO_PRIVATE_KEY).getWavecrestPrivateKey());
    }
}

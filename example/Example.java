import com.wc.utils.security.SecurePayloadFile;
import com.wc.utils.serialization.JacksonJSONSerialization;

import java.time.Instant;

/**
 * Writes TEXT and the current time to FILE as a secure payload, then reads FILE back.
 * Usage: java -cp ... example/Example.java FILE TEXT
 */
public class Example {
    public static class Payload {
        public String text;
        public Instant time;
    }

    public static void main(String[] args) {
        JacksonJSONSerialization<Payload> serializer = new JacksonJSONSerialization<>(Payload.class);
        Payload payload = new Payload();
        // args[0] is FILE and args[1] is TEXT, so running with fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        payload.text = args[1];
        payload.time = Instant.now();

        // Separate instances are needed, because a WRITE-mode source refuses readFile and a
        // READ-mode source refuses writeFile.
        SecurePayloadFile<Payload> writer = SecurePayloadFile.fileSystemSource(serializer, args[0], SecurePayloadFile.MODE.WRITE);
        writer.setPayload(payload);
        System.out.println("WRITE_STATUS: " + writer.writeFile());

        SecurePayloadFile<Payload> reader = SecurePayloadFile.fileSystemSource(serializer, args[0], SecurePayloadFile.MODE.READ);
        System.out.println("READ_STATUS: " + reader.readFile());
        System.out.println(serializer.toJSON(reader.getPayload()));
    }
}

import com.telrivex.hsm.client.messages.Encrypt;
import com.telrivex.hsm.client.utils.HexBinaryConverter;

/**
 * Builds an Encrypt (M0) request and prints it in hex; given the HSM's reply in hex, unpacks it
 * and prints the message. Run after mvn -B test:
 * java -cp target/classes examples/EncryptExample.java KEY DATA [REPLYHEX]
 */
public class EncryptExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: EncryptExample KEY DATA [REPLYHEX]");
            System.exit(2);
        }
        HexBinaryConverter converter = new HexBinaryConverter();
        Encrypt encrypt = new Encrypt(args[0], args[1]);
        System.out.println("Request: " + converter.fromBinary2Hex(encrypt.pack()));
        if (args.length > 2) {
            encrypt.unpack(converter.fromHex2ByteArray(args[2].getBytes()));
            System.out.println(encrypt);
        }
    }
}

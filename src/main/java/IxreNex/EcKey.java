package IxreNex;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

/**
 * An EC key on a named curve: the private value as fixed-length bytes and, when known, the public
 * point.
 */
class EcKey {
    final byte[] privateKey;
    private final String curveOid;
    private final ECPoint publicPoint;
    private final int fieldBytes;

    /** @param publicKey the matching public key, or null */
    EcKey(ECPrivateKey key, ECPublicKey publicKey) {
        // The number of bytes for one field element, rounded up. For example, a 521-bit field
        // gives 66 and a 256-bit field gives 32.
        fieldBytes = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        // Padded to fieldBytes, so the private value keeps a fixed length even when it has leading
        // zero bytes.
        privateKey = fixed(key.getS(), fieldBytes);
        publicPoint = publicKey == null ? null : publicKey.getW();
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(key.getParams());
            // Explicit curve parameters that the provider cannot map to a name make this throw.
            curveOid = params.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (Exception e) {
            throw new IllegalArgumentException("The key is not on a named curve.", e);
        }
    }

    /** The curve's object identifier in dotted form. */
    String getCurveOid() {
        return curveOid;
    }

    boolean hasPublicKey() {
        return publicPoint != null;
    }

    /** The public point: 02/03 and X when compressed, else 04, X and Y. */
    byte[] getPublicKey(boolean compressed) {
        // Throws NullPointerException when the key has no public point, so check hasPublicKey
        // first.
        byte[] x = fixed(publicPoint.getAffineX(), fieldBytes);
        if (compressed) {
            byte[] out = new byte[1 + fieldBytes];
            // The prefix records the parity of Y: 03 for odd and 02 for even.
            out[0] = (byte) (publicPoint.getAffineY().testBit(0) ? 3 : 2);
            System.arraycopy(x, 0, out, 1, fieldBytes);
            return out;
        }
        // For example, on a 256-bit curve the uncompressed form is 65 bytes and the compressed
        // form 33.
        byte[] out = new byte[1 + 2 * fieldBytes];
        out[0] = 4;
        System.arraycopy(x, 0, out, 1, fieldBytes);
        System.arraycopy(fixed(publicPoint.getAffineY(), fieldBytes), 0, out, 1 + fieldBytes, fieldBytes);
        return out;
    }

    private static byte[] fixed(BigInteger value, int length) {
        // toByteArray is two's complement and may add a leading zero sign byte. Copying only the
        // last bytes drops it.
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        // Shorter values are right-aligned with leading zeros. For example, 31 raw bytes in a
        // 32-byte field get one zero in front.
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }
}

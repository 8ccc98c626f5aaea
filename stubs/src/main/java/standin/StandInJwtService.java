// Stand-in for the host's JwtService (the platform's token service): it signs HS256 tokens with a
// key of its own, which the stand-in servers check.
package standin;

import com.dorsadex.util.jwt.JwtService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInJwtService implements JwtService {

    private static final byte[] KEY = "stand-in token signing key".getBytes(StandardCharsets.UTF_8);
    private static final Base64.Encoder BASE64 = Base64.getUrlEncoder().withoutPadding();

    @Override
    public String generateToken(String subject) {
        String claims = "{\"sub\":\"" + subject.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"iat\":"
                + System.currentTimeMillis() / 1000 + "}";
        String content = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(claims);
        return content + "." + sign(content);
    }

    /**
     * True when the token is one this service signed.
     */
    public static boolean isSigned(String token) {
        int dot = token.lastIndexOf('.');
        return dot > 0 && MessageDigest.isEqual(sign(token.substring(0, dot)).getBytes(StandardCharsets.US_ASCII),
                token.substring(dot + 1).getBytes(StandardCharsets.US_ASCII));
    }

    private static String encode(String json) {
        return BASE64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return BASE64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

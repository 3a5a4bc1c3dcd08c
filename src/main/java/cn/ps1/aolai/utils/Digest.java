/*
 * Static helpers for MD5 hashing, AES and SM4 symmetric encryption, SM2 key generation and
 * decryption, random identifiers, and URL encoding. MD5 supplies both the hex digests and the
 * 16-byte keys that crypt uses for AES and SM4. SM4 needs the BouncyCastle provider registered in
 * the static block, while SM2 uses BouncyCastle's engine directly on the sm2p256v1 curve.
 */
package cn.ps1.aolai.utils;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * 摘要、加解密及URL编码工具：MD5、AES、SM4、SM2、encodeURIComponent等。
 * 加解密失败时一律返回null。
 */
public class Digest {

	// 对称加密算法
	private static final String AES = "AES/ECB/PKCS5Padding";
	private static final String SM4 = "SM4/ECB/PKCS5Padding";
	// SM2曲线参数
	private static final X9ECParameters SM2_CURVE = GMNamedCurves
			.getByName("sm2p256v1");
	/**
	 * The domain is built once from the curve parameters and shared by key generation and
	 * decryption.
	 */
	private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(
			SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(),
			SM2_CURVE.getH());
	private static final SecureRandom RANDOM = new SecureRandom();

	// 注册BouncyCastle（仅一次）
	static {
		// Adding the provider only when it is absent keeps a single registration even if another
		// component installed it first.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	/** MD5摘要，32位小写十六进制 */
	public static String md5(String text) {
		return Hex.toHexString(md5Bytes(text));
	}

	/** 8位随机字符（令牌ID） */
	public static String uuid8() {
		// A random UUID has 32 hex digits once its dashes are removed, and this keeps the first 8.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
	}

	/** 根据种子生成新的随机密钥 */
	public static String randStr(String seed) {
		// Hashing the seed together with a random UUID gives 32 lowercase hex characters that
		// differ on every call, even for the same seed.
		return md5(seed + UUID.randomUUID());
	}

	/** AES加密，返回Base64文本 */
	public static String encrypt(String text, String key) {
		return crypt("AES", true, text, key);
	}

	/** AES解密，失败返回null */
	public static String decrypt(String text, String key) {
		return crypt("AES", false, text, key);
	}

	/** SM4加密，返回Base64文本 */
	public static String sm4Encrypt(String text, String key) {
		return crypt("SM4", true, text, key);
	}

	/** SM4解密，失败返回null */
	public static String sm4Decrypt(String text, String key) {
		return crypt("SM4", false, text, key);
	}

	/** 生成SM2密钥对：{"pubk": 04开头的公钥, "prik": 私钥D} */
	public static Map<String, String> genSm2Pair() {
		ECKeyPairGenerator gen = new ECKeyPairGenerator();
		gen.init(new ECKeyGenerationParameters(SM2_DOMAIN, RANDOM));
		AsymmetricCipherKeyPair pair = gen.generateKeyPair();
		ECPublicKeyParameters pub = (ECPublicKeyParameters) pair.getPublic();
		ECPrivateKeyParameters pri = (ECPrivateKeyParameters) pair.getPrivate();
		Map<String, String> map = new HashMap<>();
		// The public key uses the uncompressed point encoding of 0x04, X and Y, which is 65 bytes
		// or 130 hex digits. The private key's toString(16) drops leading zeros, so it can be
		// shorter than 64 digits.
		map.put("pubk", Hex.toHexString(pub.getQ().getEncoded(false)));
		map.put("prik", pri.getD().toString(16));
		return map;
	}

	/** SM2解密（C1C2C3，十六进制密文），失败返回null */
	public static String sm2Decrypt(String cipherHex, String priKeyHex) {
		try {
			// Bad hex, a bad key or a bad ciphertext all end in the catch and return null.
			// SM2Engine's default mode is C1C2C3.
			byte[] data = Hex.decode(cipherHex);
			ECPrivateKeyParameters pri = new ECPrivateKeyParameters(
					new BigInteger(priKeyHex, 16), SM2_DOMAIN);
			SM2Engine engine = new SM2Engine();
			engine.init(false, pri);
			byte[] plain = engine.processBlock(data, 0, data.length);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** URL编码（UTF-8） */
	public static String urlEncode(String s) {
		if (s == null)
			return null;
		try {
			// URLEncoder produces form encoding, in which a space becomes "+".
			return URLEncoder.encode(s, Const.UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	/** 同JavaScript的encodeURIComponent */
	public static String encodeURIComponent(String s) {
		if (s == null)
			return null;
		// Form encoding differs from encodeURIComponent, so the differences are mapped back. A
		// literal "+" has already become %2B, so replacing "+" touches only spaces, and "a b!"
		// ends as "a%20b!".
		return urlEncode(s).replace("+", "%20").replace("%21", "!")
				.replace("%27", "'").replace("%28", "(").replace("%29", ")")
				.replace("%7E", "~");
	}

	/** 同JavaScript的decodeURIComponent（保留字面的“+”） */
	public static String decodeURIComponent(String s) {
		if (s == null)
			return null;
		try {
			// URLDecoder would turn "+" into a space, so pre-escaping it as %2B keeps "a+b" as
			// "a+b".
			return URLDecoder.decode(s.replace("+", "%2B"), Const.UTF8);
		} catch (Exception e) {
			return null;
		}
	}

	/** MD5原始字节 */
	private static byte[] md5Bytes(String text) {
		try {
			return MessageDigest.getInstance("MD5")
					.digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Every Java platform must provide MD5, so a failure here is raised unchecked instead
			// of returning null.
			throw new IllegalStateException(e);
		}
	}

	/** 对称加解密：密钥为md5(key)的16字节，密文为Base64文本 */
	private static String crypt(String alg, boolean enc, String text,
			String key) {
		try {
			// The key is the 16-byte MD5 of the key text, which matches the 128-bit keys of AES
			// and SM4. ECB mode takes no IV.
			Cipher c = "SM4".equals(alg)
					? Cipher.getInstance(SM4, BouncyCastleProvider.PROVIDER_NAME)
					: Cipher.getInstance(AES);
			c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(md5Bytes(key), alg));
			if (enc)
				return Base64.getEncoder().encodeToString(
						c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			// The input is trimmed before Base64 decoding, and any Base64, padding or key error
			// returns null.
			byte[] out = c.doFinal(Base64.getDecoder().decode(text.trim()));
			return new String(out, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}

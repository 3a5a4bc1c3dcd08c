/*
 * Unit tests for Digest without Spring: round trips through encrypt/decrypt, SM4 and SM2, where
 * the tests expect a wrong key or bad input to give null rather than throw. For SM2, the
 * ciphertext is built with BouncyCastle's SM2Engine, so sm2Decrypt is checked against an encryptor
 * outside Digest. URI component coding, md5 and random-string lengths are checked as well.
 */
package cn.ps1.aolai.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

/**
 * Digest 加解密与编码的单元测试（无Spring上下文）
 */
class DigestTest {

	/**
	 * Mixes ASCII, CJK characters and JSON quotes so that multi-byte UTF-8 and escaping are part
	 * of every round trip.
	 */
	private static final String TEXT = "hello 世界 {\"a\":1}";

	@Test
	void aesRoundTrip() {
		String enc = Digest.encrypt(TEXT, "key-1");
		assertNotNull(enc);
		assertEquals(TEXT, Digest.decrypt(enc, "key-1"));
		assertNull(Digest.decrypt(enc, "key-2"));
		assertNull(Digest.decrypt(null, "key-1"));
	}

	@Test
	void sm4RoundTrip() {
		String enc = Digest.sm4Encrypt(TEXT, "spec");
		assertNotNull(enc);
		assertEquals(TEXT, Digest.sm4Decrypt(enc, "spec"));
		assertNull(Digest.sm4Decrypt(enc, "other"));
		assertNull(Digest.sm4Decrypt("not base64!", "spec"));
	}

	@Test
	void sm2RoundTrip() throws Exception {
		Map<String, String> pair = Digest.genSm2Pair();
		// A hex public key that starts with "04" is an uncompressed elliptic-curve point, which
		// decodePoint below reads.
		assertTrue(pair.get("pubk").startsWith("04"));
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		// Rebuilds the public key on the sm2p256v1 curve from the hex string, the same curve the
		// pair is expected to use.
		ECDomainParameters dom = new ECDomainParameters(x9.getCurve(),
				x9.getG(), x9.getN(), x9.getH());
		ECPublicKeyParameters pub = new ECPublicKeyParameters(
				x9.getCurve().decodePoint(Hex.decode(pair.get("pubk"))), dom);
		SM2Engine engine = new SM2Engine();
		// true selects encryption, and ParametersWithRandom supplies the random source that SM2
		// needs.
		engine.init(true, new ParametersWithRandom(pub));
		byte[] in = TEXT.getBytes(StandardCharsets.UTF_8);
		// The ciphertext is passed to sm2Decrypt as hex, and a private key from a fresh pair must
		// fail with null.
		String cipher = Hex.toHexString(engine.processBlock(in, 0, in.length));
		assertEquals(TEXT, Digest.sm2Decrypt(cipher, pair.get("prik")));
		String other = Digest.genSm2Pair().get("prik");
		assertNull(Digest.sm2Decrypt(cipher, other));
	}

	@Test
	void uriComponent() {
		String s = "a b+c 中文";
		String enc = Digest.encodeURIComponent(s);
		// Space must become %20 and plus must become %2B, unlike form encoding, where a space
		// turns into "+".
		assertTrue(enc.contains("%20") && enc.contains("%2B"));
		assertFalse(enc.contains("+"));
		assertEquals(s, Digest.decodeURIComponent(enc));
		assertNull(Digest.encodeURIComponent(null));
	}

	@Test
	void md5AndRandom() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.md5("abc"));
		// uuid8 must give 8 characters and randStr 32.
		assertEquals(8, Digest.uuid8().length());
		assertEquals(32, Digest.randStr("seed").length());
	}
}

/*
 * Activates and checks a device-bound license, and keeps encrypted copies of downloaded modules in
 * the private "license" preferences. deviceId derives a stable ID from an Android Keystore EC key,
 * and that ID is part of the text whose RSA signature verifyReceipt checks, so a receipt verifies
 * only on the device it was issued for. redeemCode and renew send JSON through
 * requestWithFallback, which rotates over the endpoints using postJson. storeResponse then
 * verifies the reply, checks module hashes, seals the modules with a Keystore AES-GCM key and
 * commits the receipt. decryptModule reads modules back, first sealing any copies still stored in
 * plain form.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import cn.goose.soulgold.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** 激活管理：Android Keystore 设备密钥 + 多个激活端点 + AES-GCM 模块缓存。 */
public final class DeviceLicense {
	/**
	 * Group 1 is a 1–9 digit number and group 2 a 10–11 digit number, neither with a leading zero;
	 * group 2 is what verifyReceipt returns and isLicenseValid treats as the expiry in seconds.
	 * Group 3 holds 342 unpadded URL-safe Base64 characters, which decode to 256 bytes of
	 * signature.
	 */
	public static final Pattern RECEIPT_PATTERN = Pattern.compile(
			"SG3\\.([1-9][0-9]{0,8})\\.([1-9][0-9]{9,10})\\.([A-Za-z0-9_-]{342})");
	public static final String[] endpoints = {
		"https://api.redeem-one.example/.netlify/functions/redeem",
		"https://api.redeem-two.example/redeem",
		"https://api.redeem-three.example/redeem",
		"https://redeem-four.example/.netlify/functions/redeem",
		"https://redeem-five.example/.netlify/functions/redeem",
	};
	/**
	 * Shared by all instances and threads, so the next request starts at whichever endpoint last
	 * answered; it starts at 0.
	 */
	public static volatile int endpointIndex;

	public final Context context;

	public DeviceLicense(Context context) {
		this.context = context;
	}

	/**
	 * Returns group 2 as a long when the receipt matches the pattern and its signature verifies,
	 * otherwise 0; null becomes "" and so fails the match.
	 */
	public static long verifyReceipt(String receipt) {
		try {
			Matcher matcher = RECEIPT_PATTERN.matcher(receipt == null ? "" : receipt);
			if (!matcher.matches()) return 0L;

			KeyFactory factory = KeyFactory.getInstance("RSA");

			BigInteger modulus = new BigInteger(1, Base64.decode("zLPRc3u3Z6j6mgDsDILmms+/7dxKctGQqE11LU7pZEZKZSJCJ92i/Fws53fqmZ0Z5sgC7fi1MO2Wnm2bAv/RUvgYwtyXOfqOZTYxm/yVYWm4AzPQzXC2pUB2UGYHdkmkS9Bc7t8hOhI7e/eVYJyF/Sf+tawwRUhlqQZ6sG+lyz4NFOvugss9tCm88skZLm/XY4LUHUTN4SNs7YtKryynxWA1zhjI6h6wx/3YyBZ+3FnimQBAC73nmWlNupJlMHAcreQ8HgucISLAigjUlg6HHfWn4IStn86mQMJSAS3OmcqkcFWRWxlHJgOgKwDdZNvfP0kUQncZzk+DHbYEQWvXlQ=="
				, Base64.DEFAULT));
			BigInteger exponent = new BigInteger(1, Base64.decode("AQAB"
				, Base64.DEFAULT));
			RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

			PublicKey publicKey = factory.generatePublic(spec);

			// The signed text is five newline-joined lines: a fixed header, "android", this
			// device's ID, group 1 and group 2. Calling deviceId here also creates the Keystore
			// key on first use.
			String key = "GooseGBA/License/3\nandroid\n" + deviceId() + "\n" + matcher.group(1) + "\n" + matcher.group(2);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(publicKey);
			signature.update(key.getBytes(StandardCharsets.US_ASCII));

			// The signature is decoded with the URL-safe, unpadded alphabet that the pattern's
			// character class allows.
			return signature.verify(Base64.decode(matcher.group(3), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))
				? Long.parseLong(matcher.group(2)) : 0L;
		} catch (Exception e) { // 任何异常都视为无效收据，返回 0
			return 0L;
		}
	}

	/** 设备 ID：Keystore 中 EC 公钥 SHA-256 的前 16 字节（大写十六进制）。 */
	public static String deviceId() throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		// The P-256 key is generated only when the alias is missing, and the ID depends only on
		// its public key, so the ID stays the same across calls until the key is deleted.
		if (!ks.containsAlias("soulgold-local-device-v1")) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

			generator.initialize(new KeyGenParameterSpec.Builder(
				"soulgold-local-device-v1",
				KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
				.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
				.setDigests(KeyProperties.DIGEST_SHA256)
				.build());
			generator.generateKeyPair();
		}

		// The public key comes from the certificate that the Keystore keeps alongside the key.
		PublicKey publicKey = ks.getCertificate("soulgold-local-device-v1").getPublicKey();
		Signature signature = Signature.getInstance("SHA256withECDSA");
		byte[] challenge = new byte[32];

		// 先签名再验签，确认密钥对可用
		new SecureRandom().nextBytes(challenge);
		signature.initSign((PrivateKey) ks.getKey("soulgold-local-device-v1", null));
		signature.update(challenge);
		byte[] proof = signature.sign();

		signature.initVerify(publicKey);
		signature.update(challenge);
		if (!signature.verify(proof)) throw new GeneralSecurityException();

		byte[] digest = MessageDigest.getInstance("SHA-256")
			.digest(publicKey.getEncoded());
		StringBuilder id = new StringBuilder();

		// Sixteen bytes at two hex digits each give a 32-character ID; & 0xFF stops sign
		// extension, so byte -1 prints as "FF".
		for (int i = 0; i < 16; i++) {
			id.append(String.format(Locale.ROOT, "%02X", digest[i] & 0xFF));
		}
		return id.toString();
	}

	/**
	 * Returns the module-sealing AES key, creating it on the first call; it is restricted to GCM
	 * without padding. encryptModule lets the cipher pick the IV and stores it with the
	 * ciphertext.
	 */
	public static SecretKey getCacheKey() throws IOException, InvalidAlgorithmParameterException,
		KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
		UnrecoverableKeyException, CertificateException {
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
		ks.load(null);
		if (!ks.containsAlias("soulgold-editor-cache-v1")) {
			KeyGenerator gen = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			gen.init(new KeyGenParameterSpec.Builder(
				"soulgold-editor-cache-v1",
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
			gen.generateKey();
		}
		return (SecretKey) ks.getKey("soulgold-editor-cache-v1", null);
	}

	/**
	 * Returns the body text only for HTTP 200 with a body starting with '{'. The exception type
	 * tells requestWithFallback what to do: TruncatedDataException (connection errors, timeouts,
	 * non-JSON bodies, 5xx) moves to the next endpoint; InvalidDataException (403 with a non-empty
	 * "code") and IOException (other statuses) stop the loop. Checked exceptions leave undeclared
	 * through sneakyThrow.
	 */
	public static String postJson(String url, JSONObject body) {
		try {
			HttpsURLConnection connection;

			try {
				connection = (HttpsURLConnection) new URL(url).openConnection();
			} catch (IOException e) {
				throw new TruncatedDataException(e.getMessage());
			}

			try {
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(60000);
				// A 3xx answer is not followed; its status goes through the checks below.
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");

				StringBuilder response = new StringBuilder();
				int httpCode;
				try {
					try (java.io.OutputStream httpOutStream = connection.getOutputStream()) {
						httpOutStream.write(body.toString().getBytes(StandardCharsets.UTF_8));
					}
					httpCode = connection.getResponseCode();

					// For non-200 statuses the error stream can be null; the response then stays
					// empty and the next check throws.
					InputStream inStream = httpCode == 200 ? connection.getInputStream() : connection.getErrorStream();
					if (inStream != null) {
						try (Reader reader = new InputStreamReader(inStream, StandardCharsets.UTF_8)) {
							char[] buffer = new char[8192];
							int read;
							while ((read = reader.read(buffer)) != -1) {
								response.append(buffer, 0, read);
							}
						}
					}
				} catch (IOException e) {
					throw new TruncatedDataException(e instanceof java.net.SocketTimeoutException ? "\u8d85\u65f6" : e.getMessage());
				}

				// Example: an HTML page returned with status 502 fails here as "HTTP 502" before
				// any JSON parsing.
				if (response.length() <= 0 || response.charAt(0) != '{') {
					throw new TruncatedDataException("HTTP " + httpCode);
				}

				if (httpCode != 200) {
					String msg = "\u6fc0\u6d3b\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
					String code = "";
					try {
						JSONObject err = new JSONObject(response.toString());
						// The server's "error" text replaces the default message when present, and
						// an unparsable body keeps the default.
						msg = err.optString("error", "\u6fc0\u6d3b\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
						code = err.optString("code", "");
					} catch (JSONException ignored) {
					}

					if (httpCode >= 500) {
						throw new TruncatedDataException(msg);
					}
					// A 403 that names a code is a definitive rejection, and renew reacts to it by
					// clearing the stored license.
					if (httpCode == 403 && !code.isEmpty()) {
						throw new InvalidDataException(msg);
					}
					throw new IOException(msg);
				}
				return response.toString();
			} finally {
				// Runs on every path, including the throws above.
				connection.disconnect();
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/** 从上次成功的端点开始依次尝试，只有连接类错误才换下一个端点。 */
	public static String requestWithFallback(JSONObject body) {
		// Adds mode, device ID and module revision 18 to the caller's object, so the body passed
		// in is modified. Only TruncatedDataException moves on to the next URL; any other failure
		// propagates at once.
		try {
			body.put("mode", "android").put("id", deviceId()).put("moduleRevision", 18);
			String lastError = null;
			String[] urls = endpoints;
			try {
				// 系统属性 debug.goose.license 可指定其他激活地址（读法同更新地址）：每个端点改为
				// 该地址加上端点去掉 "https://" 的部分
				String override = (String) Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class).invoke(null, "debug.goose.license");
				// Only values starting with "https" count; any reflection failure is ignored and
				// the normal list is used.
				if (override != null && override.startsWith("https")) {
					urls = new String[endpoints.length];
					for (int i = 0; i < urls.length; i++) {
						urls[i] = (override.endsWith("/") ? override : override + "/") + endpoints[i].substring(8);
					}
				}
			} catch (Exception ignored) {
			}

			for (int i = 0; i < urls.length; i++) {
				// Example: with 5 URLs and endpointIndex 3, the order is 3, 4, 0, 1, 2.
				int selected = (endpointIndex + i) % urls.length;
				try {
					// postJson 不声明受检异常，这里让编译器接受下面的 catch
					if (false) throw (TruncatedDataException) null;
					String response = postJson(urls[selected], body);
					// Only a success updates the shared index.
					endpointIndex = selected;
					return response;
				} catch (TruncatedDataException e) {
					lastError = e.getMessage();
				}
			}
			// Reached only after every URL failed with TruncatedDataException; the last failure's
			// message is appended.
			throw new IOException("\u8fde\u4e0d\u4e0a\u6fc0\u6d3b\u670d\u52a1\u5668\uff0c\u8bf7\u5207\u6362 Wi-Fi / \u79fb\u52a8\u6570\u636e\u540e\u91cd\u8bd5" + (lastError == null ? "" : "\uff08" + lastError + "\uff09"));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Removes whitespace and dashes and upper-cases the rest, then requires exactly 60 hex
	 * characters. Returns the raw server text, which is neither verified nor stored here.
	 */
	public static String redeemCode(String raw) throws IOException, JSONException {
		String code = raw.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
		if (!code.matches("[A-F0-9]{60}")) throw new IOException("\u8bf7\u8f93\u5165 60 \u4f4d\u6fc0\u6d3b\u7801");
		return requestWithFallback(new JSONObject().put("code", code));
	}

	/**
	 * Produces "Base64(IV).Base64(ciphertext and tag)"; standard Base64 has no '.', so
	 * decryptModule can split at the first dot. The module name is the AAD, so a blob stored under
	 * one mode fails to decrypt under another.
	 */
	public static String encryptModule(String name, byte[] plaintext) throws
		IOException, InvalidAlgorithmParameterException, InvalidKeyException,
		KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
		UnrecoverableKeyException, CertificateException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getCacheKey());
		cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
			Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP);
	}

	/**
	 * Returns true only when the receipt verifies for this device, the module checks pass and the
	 * commit succeeds. Any exception returns false before commit, so nothing from a rejected
	 * response is written.
	 */
	public final synchronized boolean storeResponse(String resp) {
		JSONObject body;
		String licenseCode;

		try {
			body = new JSONObject(resp);
			licenseCode = body.getString("receipt");

			if (verifyReceipt(licenseCode) == 0L) return false;
			SharedPreferences.Editor edit = prefs().edit();

			boolean hasNewBundle = body.has("modules");
			// A reply without "modules" is rejected while the stored revision is not 18, so moving
			// to a new revision requires a module bundle.
			if (!hasNewBundle && needsModuleRefresh()) return false;

			if (hasNewBundle) {
				String[] modeKeys = Game.modeKeys;
				// Only five modes have an expected hash; the other modes are skipped and not
				// stored. Each checked mode must be present in "modules", or getString throws and
				// the result is false.
				for (int i = 0; i < 11; i++) {
					String mod = modeKeys[i];
					String currentHash = null;
					switch (mod) {
						case "er_normal": currentHash = "1a3179dc32042802f3f3116829e8623fcbdf5fda8531f0515edff0a5b8060386"; break;
						case "rogue_normal": currentHash = "6688bdfb08bf63c7c133e92e4dc6228249b9cb10e270d1a9f38a87d312bc4c81"; break;
						case "monomyth_normal": currentHash = "c66226ba17aa537169f8d87a93326c8a14ee77a86e8db039f42bc6f9da4ca230"; break;
						case "rogue_permanent": currentHash = "46f4724b37103fac783cc315bdac101119af433ad6764cf626e7a5bbe414bf85"; break;
						case "monomyth_permanent": currentHash = "d1296e5dbaed18ceeca758587d21bdf796de11a79e450c330b7e4d77a88e5975"; break;
					}

					if (currentHash == null || currentHash.isEmpty()) {
						continue;
					}

					byte[] moduleData = Base64.decode(body.getJSONObject("modules").getString(mod), Base64.DEFAULT);
					// %064x keeps leading zeros, giving 64 lowercase hex digits in the same form
					// as the constants.
					String hash = String.format(Locale.ROOT, "%064x",
						new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(moduleData)));

					// One mismatch abandons the whole response before anything is committed.
					if (!hash.equals(currentHash)) return false;
					// The plain copy is removed so only the sealed form remains.
					edit.putString("sealed." + mod, encryptModule(mod, moduleData))
						.remove("module." + mod);
				}
				edit.putInt("moduleRevision", 18);
			}
			// "seen" takes the server's "now", which isLicenseValid uses as a floor for the device
			// clock.
			return edit.putString("code", licenseCode).remove("renewalGrant")
				.putLong("seen", body.getLong("now")).commit();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Removes the receipt, renewal grant, revision and both module forms for the first 11 modes;
	 * "seen" is kept.
	 */
	public final synchronized void clearLicense() {
		SharedPreferences.Editor edit = prefs().edit()
			.remove("code").remove("renewalGrant").remove("moduleRevision");
		String[] modeKeys = Game.modeKeys;
		for (int i = 0; i < 11; i++) {
			String mod = modeKeys[i];
			edit.remove("sealed." + mod).remove("module." + mod);
		}
		edit.commit();
	}

	public final boolean isLicensed() {
		// Ignores expiry: any receipt that verifies counts, even an expired one.
		return verifyReceipt(prefs().getString("code", "")) > 0L;
	}

	public final boolean isLicenseValid() {
		long now = System.currentTimeMillis() / 1000L;
		// "seen" moves forward only when the clock is more than an hour past it, which limits
		// writes to about one an hour.
		if (now > prefs().getLong("seen", 0L) + 3600L) {
			prefs().edit().putLong("seen", now).apply();
		}
		long exp = verifyReceipt(prefs().getString("code", ""));
		now = System.currentTimeMillis() / 1000L;
		// Besides now < exp, the clock may not lie more than a day behind "seen". Example: seen
		// 1,000,000 and now 900,000 fails, because 900,000 is not above 913,600.
		return exp > 0L && now < exp && now > prefs().getLong("seen", 0L) - 86400L;
	}

	public final boolean needsModuleRefresh() {
		// 18 is also the revision that requestWithFallback sends and storeResponse writes.
		return prefs().getInt("moduleRevision", 0) != 18;
	}

	/**
	 * On InvalidDataException the license is cleared only if the stored receipt is still the one
	 * that was sent, so a receipt stored meanwhile survives; the exception is then rethrown. Other
	 * failures propagate without clearing.
	 */
	public final boolean renew(boolean needModules) throws InvalidDataException, JSONException {
		String oldCode = prefs().getString("code", "");
		try {
			// requestWithFallback 不声明受检异常，这里让编译器接受下面的 catch
			if (false) throw (InvalidDataException) null;
			return storeResponse(requestWithFallback(new JSONObject()
				.put("action", "renew").put("receipt", oldCode).put("modules", needModules)));
		} catch (InvalidDataException e) {
			synchronized (this) {
				if (oldCode.equals(prefs().getString("code", ""))) clearLicense();
			}
			throw e;
		}
	}

	public final synchronized void sealModules() throws IOException, InvalidAlgorithmParameterException,
		InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
		UnrecoverableKeyException, CertificateException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException {
		// Moves plain "module.<mode>" Base64 entries into sealed form; it commits only when
		// something changed and throws if that commit fails.
		SharedPreferences pref = prefs();
		SharedPreferences.Editor edit = pref.edit();
		boolean changed = false;
		String[] modeKeys = Game.modeKeys;
		for (int i = 0; i < 11; i++) {
			String mod = modeKeys[i];
			String plain = pref.getString("module." + mod, "");
			if (plain.isEmpty()) continue;
			changed = true;
			edit.putString("sealed." + mod,
				encryptModule(mod, Base64.decode(plain, Base64.DEFAULT))).remove("module." + mod);
		}
		if (changed && !edit.commit()) throw new IOException("\u4fee\u6539\u5668\u7f13\u5b58\u66f4\u65b0\u5931\u8d25");
	}

	public final synchronized byte[] decryptModule(String mode) throws IOException,
		InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
		NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
		CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Sealing first lets a module stored only in plain form be decrypted as well.
		sealModules();
		String sealed = prefs().getString("sealed." + mode, "");
		int dot = sealed.indexOf('.');
		// A missing entry reads as "", which has no dot.
		if (dot < 0) throw new IOException("\u4fee\u6539\u5668\u7ec4\u4ef6\u672a\u7f13\u5b58");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, getCacheKey(),
			new GCMParameterSpec(128, Base64.decode(sealed.substring(0, dot), Base64.DEFAULT)));
		// The IV and the mode name must match what encryptModule used; any other name or altered
		// data makes doFinal throw.
		cipher.updateAAD(mode.getBytes(StandardCharsets.UTF_8));
		return cipher.doFinal(Base64.decode(sealed.substring(dot + 1), Base64.DEFAULT));
	}

	public final SharedPreferences prefs() {
		// All license state lives in this one private preferences file, looked up on each call.
		return context.getSharedPreferences("license", Context.MODE_PRIVATE);
	}

	/** 不声明就抛出受检异常。 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the throwable passes through unchanged; the RuntimeException
		// return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}

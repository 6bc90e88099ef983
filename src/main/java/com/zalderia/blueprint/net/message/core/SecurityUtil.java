/*
 * Provides the channel's symmetric AES helpers. encrypt and decrypt share keyOf, so both ends
 * agree whenever they use the same key string, whatever its length. encryptPassword builds the
 * handshake value from encrypt, getImei derives a device id from Build fields, and
 * invalidateCertificate only logs. Null data passes through as null.
 */
package com.zalderia.blueprint.net.message.core;

import android.os.Build;
import android.util.Base64;

import com.zalderia.blueprint.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * GDP 通道的加密（encryptType = 1）：AES/ECB/PKCS5Padding，AES 密钥为密钥串（UTF-8）的 MD5（16 字节）。
 * 通道两端用同一个密钥串：GdpPackage.getSecretKey()，由代码里的通道密码算出。
 */
public class SecurityUtil {

	public static final String TAG = "BLUEPRINT_NET";

	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	/**
	 * 加密：发送前处理包体和附件
	 */
	public static byte[] encrypt(byte[] data, String key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		// A fresh Cipher is created and initialized on each call; none is kept in a field.
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
		// PKCS5 padding rounds the output up to the next 16-byte block, so 5 bytes become 16 and
		// 16 bytes become 32.
		return cipher.doFinal(data);
	}

	/**
	 * 解密：收到后处理包体和附件
	 */
	public static byte[] decrypt(byte[] data, String key) throws NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		if (data == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
		// Input that is not a multiple of 16 bytes, or whose padding does not check out (usually
		// because of a different key string), throws to the caller.
		return cipher.doFinal(data);
	}

	/**
	 * 握手用的 initSeq：用密码本身作密钥加密密码，Base64（无换行）。
	 * 同一个密码总得到同一个结果，服务端用它知道的密码算出同样的值来比对，密码不以明文上网。
	 */
	public static String encryptPassword(String password) {
		if (password == null) {
			return null;
		}
		try {
			// Checked crypto exceptions are rethrown unchecked, so a failure here surfaces as a
			// RuntimeException.
			byte[] data = encrypt(password.getBytes("UTF-8"), password);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException("initSeq 生成失败", e);
		}
	}

	/**
	 * 设备标识（不需要 Context，类初始化时就能取）：由设备的 Build 信息得到的稳定 UUID。
	 */
	public static String getImei() {
		// The five Build fields, joined with "/", are hashed into a name-based UUID. The same
		// Build values always give the same id, and devices with identical values share it.
		String info = Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.BOARD;
		try {
			return UUID.nameUUIDFromBytes(info.getBytes("UTF-8")).toString();
		} catch (UnsupportedEncodingException e) {
			return UUID.nameUUIDFromBytes(info.getBytes()).toString();
		}
	}

	/**
	 * 服务端宣布证书失效（InitConnection 返回 17）。本通道不用证书：initSeq 只由通道密码算出，这里只记日志。
	 */
	public static void invalidateCertificate(String certSerialNo) {
		LogUtil.warn(TAG, "certificate invalidated: " + certSerialNo);
	}

	private static SecretKeySpec keyOf(String key) throws NoSuchAlgorithmException {
		byte[] keyBytes;
		try {
			// A null key string is hashed as the empty string.
			keyBytes = (key == null ? "" : key).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			keyBytes = key.getBytes();
		}
		return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(keyBytes), "AES");
	}
}

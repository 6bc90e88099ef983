/*
 * Encodes and decodes one framed message: a 32-byte big-endian header that starts with the marker
 * "BPTP", then a length-prefixed body, then an optional length-prefixed attachment. Outgoing
 * packages are filled through a field constructor and then sealed. Sealing turns an object body
 * into JSON, gzip-compresses large payloads, encrypts when the type asks for it and writes the
 * bytes into raw. Incoming bytes go the other way through parseBody: header, body, attachment,
 * then decryption, decompression and text decoding. The nested BodyWrapper holds the body and
 * reads the outer encryptType, and the static SecretConfig supplies the key.
 */
package com.zalderia.blueprint.net.message.core.protocol;

import android.util.Base64;

import com.zalderia.blueprint.net.message.core.MessageGZIP;
import com.zalderia.blueprint.net.message.core.SecurityUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.MD5Util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jboss.netty.buffer.AbstractChannelBuffer;
import org.jboss.netty.buffer.BigEndianHeapChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffer;

/**
 * GDP协议--数据包
 */
public class GdpPackage {
	
	/**
	 * Sentinel package with a four-byte raw array, marked built so that seal never touches it;
	 * isDefault compares against it and releaseBuffers leaves it alone.
	 */
	public static final GdpPackage EMPTY = new GdpPackage(new byte[4],true);
	   
	/**
	 * Created once when the class loads; encryptBytes and decryptBytes read its digest through
	 * getSecretKey, so replacing it changes the key for all later calls.
	 */
	public static SecretConfig secretConfig = new SecretConfig(SecurityUtil.getImei());

	public String label;  // 4字节,包头标识，固定为"BPTP"
	
	public byte stackVersion = 1; // 1字节,协议栈版本 
	public byte messageType = 1; // 1字节 : 消息类型
	public short statusCode; // 2字节 : 状态码
	public long time; // 8字节，时间戳
	
	public int seq; // 4字节，序列号	
	/**
	 * Number of bytes after the 32-byte header: the 4-byte body length field plus the body, plus 4
	 * bytes and the attachment when there is one; buildRaw sets it and readHeader reads it.
	 */
	public int length; // 4字节,包长度
	
	public int opcode; // 4字节,操作码
	public byte reserved = 1; // 1字节,保留字段
	public byte bodyFormat = 1; // 1字节 : 包体格式
	public byte encryptType; // 1字节 : 加密方式
	public byte compressType = 1; // 1字节 : 压缩方式
	
	/**
	 * Body size as read from the header while parsing; buildRaw writes body.getLength() instead
	 * and does not update this field.
	 */
	public int bodyLength;	
	public BodyWrapper body; 
	public int attachmentLength;
	public byte[] attachment;
	
	/**
	 * Set once the package is sealed, or for EMPTY, so that seal does not compress or encrypt the
	 * body a second time.
	 */
	public volatile boolean built = false;
	
	public byte[] raw;

	/**
	 * 未使用的密钥字节
	 */
	static {
		"SECRET_KEY_PLACEHOLDER".getBytes();
	}

	/**
	 * 对字节流进行加密
	 */
	public static byte[] encryptBytes(byte[] source,
                                       int encryptType) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchProviderException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		
		 // Only type 1 transforms the bytes; every other value returns the same array unchanged,
		 // including 5, which parseBody and seal also send here.
		 switch (encryptType) {
		 
		 case 1:
			 
			 return SecurityUtil.encrypt(source, getSecretKey());
	    
	     default:
	    	 
			 return source;  //不加密，直接返回源
	     
		 }
	}
	
	/**
	 * 对字节流进行解密
	 */
	public static byte[] decryptBytes(byte[] source, 
			                           int encryptType) throws InvalidKeyException, NoSuchAlgorithmException,
			                                                                NoSuchProviderException, BadPaddingException,
			                                                                IllegalBlockSizeException, NoSuchPaddingException {
		
		
		// Mirror of encryptBytes: type 1 uses the shared key, and any other type passes the bytes
		// through.
		switch (encryptType) {
		
		 case 1:
			 
			 return SecurityUtil.decrypt(source, getSecretKey());
	    
	     default: return source; //直接返回
	     
		 }
		
	}

	/**
	 * 密钥
	 */
	public static String getSecretToken() {
		
		return secretConfig.encryptedPassword;
		
	}
	
	public static String getSecretKey() {
		
		// Base64 text of the MD5 of the password in secretConfig, used as the cipher key for type
		// 1.
		return secretConfig.digest;
		
	}

	public static class SecretConfig {
	
		public SecretConfig(final String imei) {
			
		   // Field initializers run before this body, so password already holds its value when
		   // both derived strings are computed.
		   this.encryptedPassword = SecurityUtil.encryptPassword(password);
		   
		   this.digest = new String(Base64.encode(MD5Util.md5(password.getBytes()), Base64.DEFAULT));
		   
		 
		 }

		
		//密码原文
		public String password = "PASSWORD_PLACEHOLDER";
		public String encryptedPassword;  // 密码原文处理之后
		
		public String digest; //密码原文通过MD5加密之后，用Base64编码之后的字符串
		
	}
	
	public GdpPackage(byte[] raw, boolean isEmpty) {
		
		this.raw = raw;
		
		// An empty package skips parsing and is marked built; otherwise a parse failure is only
		// logged, and the fields read so far stay in place.
		if(isEmpty){
			built = true;
		}else{
			try {
				parseRaw();
			} catch (Exception e) {
				LogUtil.error(e);
			}
		}
		
		
	}
	
	public GdpPackage(byte[] raw) {
		
		this.raw = raw;
		
		// Unlike the two-argument constructor, this one rethrows a parse failure wrapped in a
		// RuntimeException.
		try {
			parseRaw();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	
	/**
	 * 简单的构造方法，主要用于解析类
	 */
	public GdpPackage() {
		
	}
	
	public GdpPackage(int opcode, byte encryptType, byte compressType, byte messageType, int seq, byte reserved,
			byte bodyFormat, long time, short statusCode, String body, byte[] attachment) {

		this.opcode = opcode;
		this.encryptType = encryptType;
		this.compressType = compressType;
		this.messageType = messageType;
		this.seq = seq;
		this.reserved = reserved;
		this.bodyFormat = bodyFormat;
		this.time = time;
		this.statusCode = statusCode;
		// A text body is encoded to UTF-8 bytes at once, so its length is known before seal.
		this.body = new BodyWrapper(body);
		this.attachment = attachment;
		
	}
	
	public GdpPackage(int opcode, byte encryptType, byte compressType, byte messageType, int seq, byte reserved,
                       byte bodyFormat, long time, short statusCode, Object body, byte[] attachment) {

		this.opcode = opcode;
		this.encryptType = encryptType;
		this.compressType = compressType;
		this.messageType = messageType;
		this.seq = seq;
		this.reserved = reserved;
		this.bodyFormat = bodyFormat;
		this.time = time;
		this.statusCode = statusCode;
		// An object body has no bytes yet; seal calls refreshFromObject to turn it into JSON
		// before compressing or building.
		this.body = new BodyWrapper(body);
		this.attachment = attachment;
		
	}
	
	/**
	 * 从字节数组解析包头,若使用此方法，raw属性将为空
	 */
	public static GdpPackage fromBytes(byte[] source) {
		
	   // Only the header is read, so body and attachment stay unset; any failure, such as a source
	   // shorter than the header, gives a blank package with default fields instead of an
	   // exception.
	   try {
		   
		   GdpPackage gdpPackage = new GdpPackage();
		   
		   ChannelBuffer buffer = new BigEndianHeapChannelBuffer(source);
		   
		   gdpPackage.readHeader(buffer);
		   
		   return gdpPackage;
	   } catch (Exception e) {
		   
		   return new GdpPackage();
	   }
	}
	
	
	/**
	 * 解析包头
	 */
	public final void readHeader(ChannelBuffer buffer) {
		
	   byte[] labelbuffer = new byte[4]; 
	   buffer.readBytes(labelbuffer);
	   label = new String(labelbuffer);
	   
	   stackVersion = buffer.readByte();
	   
	   // A different stack version stops reading after five bytes and marks the package as an
	   // error (messageType 2, statusCode 10, which isErrorStatus tests); the other header fields
	   // keep their previous values.
	   if(stackVersion != 1){  //版本不一致
		   
		    messageType = 2;
		    statusCode = 10;
		    
			return;
	   }
	   
	   messageType = buffer.readByte();
	   statusCode = buffer.readShort();
	   time = buffer.readLong();
	   seq = buffer.readInt();
	   length = buffer.readInt();
	   
	   opcode = buffer.readInt();
	   reserved = buffer.readByte();
	   bodyFormat = buffer.readByte();
	   encryptType = buffer.readByte();
	   compressType = buffer.readByte();
	   bodyLength = buffer.readInt();
	
	}
	
	public byte[] getRaw(){
		
		return raw;
	}
	
	public byte getEncryptType(){
		
		return encryptType;
		
	}
	
	public byte getMessageType() {
		
		return messageType;
	}
	
	public int getOpcode() {
		
		return opcode;
	}
	
	public int getSeq(){
		
		return seq;
	}
	
	public short getStatusCode(){
		
		return statusCode;
	}
	
	public void releaseBuffers(){
		// The shared EMPTY sentinel keeps its arrays; any other package drops raw and attachment
		// so they can be collected.
		if(!isDefault()){
			raw = null;
			attachment = null;
		}
		
	}

	public void setEncryptType(byte encryptType) {
		this.encryptType = encryptType;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	/**
	 * Non-static so that encrypt and decrypt can use the enclosing package's encryptType; after
	 * each transform, updateLength keeps length equal to the size of bytes.
	 */
	public class BodyWrapper{

		public Object object;
		
		public String text;

		public byte[] bytes;
		
		public int length;
		
		public String charset = "utf-8";
		
		public BodyWrapper(Object body){
			
			this.object = body;
		}
		
		public BodyWrapper(String body) {
			  
			try {
				this.bytes = body.getBytes(charset);
				this.length = bytes.length;
				this.text = body;
				
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} 
			
		}
		
		public BodyWrapper(byte[] bytes) {
				
			try {
				this.bytes = bytes;
				this.length = bytes.length;
				this.text = new String(bytes,charset);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} 
		}
		
		public void compress(){
			bytes = MessageGZIP.compress(bytes);
			updateLength();
		}
		
		public void decompress(){
			this.bytes = MessageGZIP.decompress(bytes);
			updateLength();
		}
		
		public void encrypt() throws InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {

			this.bytes = GdpPackage.encryptBytes(bytes, encryptType);
			
			updateLength();
		}
		
		public void decrypt() throws InvalidKeyException,
				NoSuchAlgorithmException, NoSuchProviderException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {

			this.bytes = GdpPackage.decryptBytes(bytes, encryptType);
			
			updateLength();
		}

		public void refreshFromObject() {
			
			try {
				// A body built from a String or from bytes has no object, so its existing text and
				// bytes are kept.
				if (this.object != null) {
					this.text = JsonUtil.toJson(this.object);
					this.bytes = this.text.getBytes(charset);
					this.length = this.bytes.length;
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} 
		}
		
		public void decodeText() throws UnsupportedEncodingException {
			
			this.text = new String(bytes,charset);
			
		}
		
		/**
		 * 更新长度
		 */
		public final void updateLength(){
			
			length = bytes != null ? bytes.length : 0;
		}

		public String getText(){
			
			return text;
		}
		
		public byte[] getBytes() {
			
			return bytes;
			
		}
		
		public int getLength(){
			
			return length;
		}
		
		@Override
		public String toString() {
			
			return "BodyWrapper [_body=" + text + "]";
		}
		
	}
	
	/**
	 * 获取文本内容
	 * @return
	 */
	public String getBodyText(){
		if(body == null){
			return null;
		}
		return body.getText();
	}
	
	public Object getBodyObject(){
		if(body == null){
			return null;
		}
		return body.object;
	}

	public final void parseRaw() throws
			UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		// Parses from the start of raw; the constructors call this after storing raw.
		parseBody(new BigEndianHeapChannelBuffer(raw));
		
	}

	/**
	 * 解析 buffer
	 */
	public boolean parse(ChannelBuffer buf) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, UnsupportedEncodingException {

		parseBody(buf);

		return true;

	}

	/**
	 * 解析包体
	 */
	public final void parseBody(ChannelBuffer buffer)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {

		 readHeader(buffer);  //解析包头
		
		 if(!"BPTP".equals(label)){  //解析错误
			 
			 throw new RuntimeException("包解析错误");
                     
		 }
		 
		 // Example: a bodyLength of 20 with 12 readable bytes left fails here; with 0 the body
		 // becomes an empty array, so later steps never see a null body.
		 if(bodyLength > 0){
			 if(buffer.readableBytes() < bodyLength){  // 包体的长度大于当前可读字节
				 
				throw new RuntimeException("包解析错误 ,包正文长度 = " + bodyLength + "，但是buffer剩余长度="+buffer.readableBytes());   
				
			 }
			 
			 byte[] bodyBytes = new byte[bodyLength];
			 
			 buffer.readBytes(bodyBytes);  //可读取
			 
			 body = new BodyWrapper(bodyBytes);
			 
			
		 }else{
			 body = new BodyWrapper(new byte[0]);
		 }
		 
		  // An attachment is read only when more than four bytes remain after the body, that is,
		  // its length prefix plus at least one byte.
		  if(buffer.readableBytes() > 4){
			  
			 attachmentLength = buffer.readInt(); 
			 if(attachmentLength < 0 || buffer.readableBytes() < attachmentLength){  // 附件的长度不合法或大于当前可读字节
				 
				throw new RuntimeException("包解析错误 ,附件长度 = " + attachmentLength + "，但是buffer剩余长度="+buffer.readableBytes());
				
			 }
			 attachment = new byte[attachmentLength];
			 buffer.readBytes(attachment);  //可读取
		 
		 }
		  
		  // The steps run in the reverse order of seal, decrypting before decompressing, because
		  // seal compresses before it encrypts.
		  if(this.encryptType == 1 || this.encryptType == 5 ){
		  
			  decrypt();  //处理包体和附件
		  
		  }
		  
		  //解压缩
		  if(compressType == 2){
		  
			 decompress();  //包体和附件解压缩
		  
		  }
		
		  // Text is decoded only after decryption and decompression, so it holds the plain UTF-8
		  // payload.
		  body.decodeText();  //包体解码
		  
	}

	/**
	 * 压缩方法
	 */
	public void compress() {
		
		// compressType is set before compressing so that the header written by buildRaw tells the
		// receiver to decompress.
		this.compressType = 2;  //设置压缩类型
		
		 if(isDebugLogEnabled()){
			 
			 logDebug("压缩前：body="+body.length+",attachment="+(attachment==null ? 0 : attachment.length));	
			 
			 
		 }
		 
		 
		 
		 body.compress();
		 
		 attachment = MessageGZIP.compress(attachment);
		 
		 if(isDebugLogEnabled()){
			 
			 logDebug("压缩后：body="+body.length+",attachment="+(attachment==null ? 0 : attachment.length));
		 }
		
	}
	
	/**
	 * 解压缩方法
	 */
	public void decompress() {
		
	 if(isDebugLogEnabled()){
		 
		 logDebug("解压前：body="+body.length+",attachment="+(attachment == null ? 0 : attachment.length));	
		 
	 }
	 
		body.decompress();
		
		 attachment = MessageGZIP.decompress(attachment);
		 
		 if(isDebugLogEnabled()){
			 
		 logDebug("解压后：body="+body.length+",attachment="+(attachment != null ? attachment.length : 0));
	  }
		 
	}

	/**
	 * 加密算法
	 */
	public void encrypt() throws InvalidKeyException, NoSuchAlgorithmException, 
	                             NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		body.encrypt();  //包体加密
		
		// An empty attachment becomes null, so buildRaw neither counts nor writes an attachment
		// section.
		if(attachment == null || attachment.length == 0){
			
			 attachment = null;
			 
		}else{
			
			attachment = encryptBytes(attachment, encryptType);
			
			}
		
	}

	/**
	 * 解密算法
	 */
	
	public void decrypt() throws InvalidKeyException, NoSuchAlgorithmException, 
	                             NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		body.decrypt();  //包体解密
		
		if(attachment == null || attachment.length == 0){
			
			 attachment = null;
			 
		}else{
			
			attachment = decryptBytes(attachment, encryptType);
			
			}
		
	}


	
	/**
	 * 将包内容写入 raw 数组，得到可以发送的byte流
	 */
	public final void buildRaw(){
		
		// Example: a 10-byte body and no attachment give a length of 14 and a raw array of 46
		// bytes; a 3-byte attachment adds 7 more.
		int totallength = 0;
		
		totallength += (4 + body.getLength());  //正文长度+4
		
		totallength += ((attachment == null) ? 0 : 4 + attachment.length);  //附件长度+4
		
		/**
		 * 32 是 header长度
		 */
		
		this.length = totallength;		
		raw = new byte[32 + length];		
		AbstractChannelBuffer buf = new BigEndianHeapChannelBuffer(raw);		
        // The writer index is reset to 0 because the buffer wraps raw as already full; the writes
        // below must follow readHeader's order field for field.
        buf.setIndex(0, 0);
        
	    buf.writeBytes("BPTP".getBytes());
        buf.writeByte(stackVersion);
        buf.writeByte(messageType);  //1字节
    	buf.writeShort(statusCode);  //2字节
        buf.writeLong(time);  //8字节
        buf.writeInt(seq);
        buf.writeInt(length);  //4字节，包长度
        buf.writeInt(opcode);
        buf.writeByte(reserved);
        buf.writeByte(bodyFormat);
        buf.writeByte(encryptType);
        buf.writeByte(compressType);
        
        buf.writeInt(body.getLength());
        buf.writeBytes(body.getBytes());
        
        if(attachment != null && attachment.length !=0){
            buf.writeInt(attachment.length);
            buf.writeBytes(attachment);
	     } 
		
	}
	
	
	/**
	 * Runs the JSON refresh, then compression, then encryption, then buildRaw; parseBody undoes
	 * these steps in reverse order.
	 */
	public void seal() {
		
		if(built){
			
			return;
		}
		
		if(this.body != null){
			this.body.refreshFromObject();
		}
		
		// Example: a 600-byte body triggers compression even when compressType was 1, and compress
		// then switches compressType to 2.
		if(this.compressType == 2 || this.body.getLength() > 512 ||
				(this.attachment != null && this.attachment.length > 512) ){
			
		 // 若压缩类型为2  ,或者包正文的长度大于 512 字节， 或 附件的长度大于 512字节
			compress();  //压缩包体和附件
		
		}
		
		try {
			
			if(this.encryptType == 1 ||  this.encryptType == 5){
				
			    encrypt();   //处理包体和附件
				
			  }
			
		} catch (Exception e) {
			
			// An encryption failure goes to ExceptionHandler, and the package is still built from
			// whatever bytes the body holds, with encryptType unchanged.
			ExceptionHandler.getInstance().handle(e);
		}

		buildRaw();  //构造

		built = true;
		
	}

	/**
	 * 是否打印调式日志
	 */
	public boolean isDebugLogEnabled(){
		
		return LogUtil.isDebugEnabled("BLUEPRINT_NET");
		
	}
	
	/**
	 * 查看返回包是否错误
	 * @return
	 */
	public boolean isErrorStatus(){
		// Status 10 is the value readHeader sets when the stack version does not match.
		return getStatusCode() == 10;
	}

	@Override
	public String toString() {
		
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("Package [");
			sb.append("label=").append(label);
			sb.append(", opcode=").append(opcode);			
			sb.append(", _attachment=").append((attachment==null ? "0" : attachment.length));
			sb.append(", _bodyLength=").append(bodyLength);
			sb.append(", _body=").append(body);
			sb.append(", _bodyFormat=").append(bodyFormat);
			sb.append(", _compressType=").append(compressType);
			sb.append(", _encryptType=").append(encryptType);
			sb.append(", _length=").append(length);
			sb.append(", _messageType=").append(messageType);
			sb.append(", _seq=").append(seq);
			sb.append(", _stackVersion=").append(stackVersion);
			sb.append(", _statusCode=").append(statusCode);
			sb.append(", _time=").append(time);
			sb.append("]");
			
			return sb.toString();
		} catch (Throwable e) {
			
			// The fallback output leaves out the body and shows only whether the attachment is
			// null.
			ExceptionHandler.getInstance().handle(e);
			
			StringBuilder sb = new StringBuilder();
			sb.append("Package [");
			sb.append("label=").append(label);
			sb.append(", opcode=").append(opcode);			
			sb.append(", _attachment=").append((attachment==null ? "null" : ""));
			sb.append(", _bodyLength=").append(bodyLength);
			sb.append(", _bodyFormat=").append(bodyFormat);
			sb.append(", _compressType=").append(compressType);
			sb.append(", _encryptType=").append(encryptType);
			sb.append(", _length=").append(length);
			sb.append(", _messageType=").append(messageType);
			sb.append(", _seq=").append(seq);
			sb.append(", _stackVersion=").append(stackVersion);
			sb.append(", _statusCode=").append(statusCode);
			sb.append(", _time=").append(time);
			sb.append("]");
			
			return sb.toString();
		}
		
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || GdpPackage.class != o.getClass()) return false;

		GdpPackage that = (GdpPackage) o;

		if (stackVersion != that.stackVersion) return false;
		if (messageType != that.messageType) return false;
		if (statusCode != that.statusCode) return false;
		if (time != that.time) return false;
		if (seq != that.seq) return false;
		if (length != that.length) return false;
		if (opcode != that.opcode) return false;
		if (reserved != that.reserved) return false;
		if (bodyFormat != that.bodyFormat) return false;
		if (encryptType != that.encryptType) return false;
		if (compressType != that.compressType) return false;
		if (built != that.built) return false;
		// BodyWrapper does not override equals or hashCode, so two packages match here only when
		// they share the same body instance.
		if (body != null ? !body.equals(that.body) : that.body != null) return false;
		if (!Arrays.equals(attachment, that.attachment)) return false;
		return Arrays.equals(raw, that.raw);

	}

	@Override
	public int hashCode() {
		int result = stackVersion;
		result = 31 * result + (int) messageType;
		result = 31 * result + (int) statusCode;
		result = 31 * result + (int) (time ^ (time >>> 32));
		result = 31 * result + seq;
		result = 31 * result + length;
		result = 31 * result + opcode;
		result = 31 * result + (int) reserved;
		result = 31 * result + (int) bodyFormat;
		result = 31 * result + (int) encryptType;
		result = 31 * result + (int) compressType;
		result = 31 * result + (body != null ? body.hashCode() : 0);
		result = 31 * result + (attachment != null ? Arrays.hashCode(attachment) : 0);
		result = 31 * result + (built ? 1 : 0);
		result = 31 * result + (raw != null ? Arrays.hashCode(raw) : 0);
		return result;
	}
	
	public boolean isDefault(){
		// Compares by value, raw contents included, so any package whose fields and arrays all
		// match EMPTY also counts as default.
		return this.equals(EMPTY);
	}
	
	public void logDebug(String message){
		
		LogUtil.debug("BLUEPRINT_NET", message);
		
	}
	
	

}

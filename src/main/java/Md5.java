/**
 * MD5 digest of a string, computed in long fields that hold 32-bit words.
 */
public class Md5 {
	public String hexDigest;
	private long[] state = new long[4];
	private long[] count = new long[2];
	private byte[] buffer = new byte[64];
	private byte[] digest = new byte[16];
	public static final byte[] padding = { Byte.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Each call resets the state, so one instance can be reused. The result is 32 uppercase hex
	 * characters, two per byte.
	 */
	public String digestHex(String paramString) {
		reset();
		byte[] bytes = paramString.getBytes();
		update(bytes, bytes.length);
		finish();
		this.hexDigest = "";
		for (int i = 0; i < 16; i++) {
			this.hexDigest = new StringBuffer().append(this.hexDigest)
					.append(toHex(this.digest[i])).toString();
		}
		return this.hexDigest;
	}

	public Md5() {
		reset();
	}

	/**
	 * These are the standard MD5 initial chaining values; count holds the message length in bits
	 * across two words.
	 */
	private void reset() {
		this.count[0] = 0L;
		this.count[1] = 0L;
		this.state[0] = 1732584193L;
		this.state[1] = 4023233417L;
		this.state[2] = 2562383102L;
		this.state[3] = 271733878L;
	}

	/**
	 * The four MD5 auxiliary functions. XOR with 0xFFFFFFFF, which is the int -1 widened to a
	 * long, flips every bit.
	 */
	private long roundF(long paramLong1, long paramLong2, long paramLong3) {
		return paramLong1 & paramLong2 | (paramLong1 ^ 0xFFFFFFFF)
				& paramLong3;
	}

	private long roundG(long paramLong1, long paramLong2, long paramLong3) {
		return paramLong1 & paramLong3 | paramLong2
				& (paramLong3 ^ 0xFFFFFFFF);
	}

	private long roundH(long paramLong1, long paramLong2, long paramLong3) {
		return paramLong1 ^ paramLong2 ^ paramLong3;
	}

	private long roundI(long paramLong1, long paramLong2, long paramLong3) {
		return paramLong2
				^ (paramLong1 | (paramLong3 ^ 0xFFFFFFFF));
	}

	/**
	 * One MD5 step: add the function result, message word and constant, rotate left by the shift
	 * amount, then add b.
	 */
	private long stepFF(long paramLong1, long paramLong2, long paramLong3,
			long paramLong4, long paramLong5, long paramLong6,
			long paramLong7) {
		paramLong1 += roundF(paramLong2, paramLong3, paramLong4)
				+ paramLong5 + paramLong7;
		// The int casts make this a 32-bit rotation; the result is sign-extended back to a long.
		paramLong1 = (int) paramLong1 << (int) paramLong6
				| (int) paramLong1 >>> (int) (32L - paramLong6);
		paramLong1 += paramLong2;
		return paramLong1;
	}

	private long stepGG(long paramLong1, long paramLong2, long paramLong3,
			long paramLong4, long paramLong5, long paramLong6,
			long paramLong7) {
		paramLong1 += roundG(paramLong2, paramLong3, paramLong4)
				+ paramLong5 + paramLong7;
		paramLong1 = (int) paramLong1 << (int) paramLong6
				| (int) paramLong1 >>> (int) (32L - paramLong6);
		paramLong1 += paramLong2;
		return paramLong1;
	}

	private long stepHH(long paramLong1, long paramLong2, long paramLong3,
			long paramLong4, long paramLong5, long paramLong6,
			long paramLong7) {
		paramLong1 += roundH(paramLong2, paramLong3, paramLong4)
				+ paramLong5 + paramLong7;
		paramLong1 = (int) paramLong1 << (int) paramLong6
				| (int) paramLong1 >>> (int) (32L - paramLong6);
		paramLong1 += paramLong2;
		return paramLong1;
	}

	private long stepII(long paramLong1, long paramLong2, long paramLong3,
			long paramLong4, long paramLong5, long paramLong6,
			long paramLong7) {
		paramLong1 += roundI(paramLong2, paramLong3, paramLong4)
				+ paramLong5 + paramLong7;
		paramLong1 = (int) paramLong1 << (int) paramLong6
				| (int) paramLong1 >>> (int) (32L - paramLong6);
		paramLong1 += paramLong2;
		return paramLong1;
	}

	/**
	 * Appends bytes to the running hash. Any earlier partial block in buffer is completed first,
	 * then whole 64-byte blocks are hashed directly, and the rest is kept in buffer.
	 */
	private void update(byte[] paramArrayOfByte, int paramInt) {
		byte[] arrayOfByte = new byte[64];
		// Bytes already waiting in buffer: the bit count divided by 8, modulo 64.
		int i = (int) (this.count[0] >>> 3) & 0x3F;
		// Adds the length in bits and carries into the high word when the low word wraps.
		if ((this.count[0] += paramInt << 3) < paramInt << 3) {
			this.count[1] += 1L;
		}
		// The top 3 bits of the byte count, which the shift by 3 above lost, go into the high
		// word.
		this.count[1] += (paramInt >>> 29);
		int k = 64 - i;
		int j = 0;
		if (paramInt >= k) {
			copyBytes(this.buffer, paramArrayOfByte, i, 0, k);
			transformBlock(this.buffer);
			for (j = k; j + 63 < paramInt; j += 64) {
				copyBytes(arrayOfByte, paramArrayOfByte, 0, j, 64);
				transformBlock(arrayOfByte);
			}
			i = 0;
		}
		// With no full block, this only appends at offset i; after block processing, it stores the
		// tail at offset 0.
		copyBytes(this.buffer, paramArrayOfByte, i, j, paramInt - j);
	}

	/**
	 * Pads to 56 bytes modulo 64, then appends the 8-byte bit length. For example, 10 pending
	 * bytes get 46 padding bytes, and 60 pending bytes get 60, spilling into one more block.
	 */
	private void finish() {
		byte[] arrayOfByte = new byte[8];
		// The length is encoded before padding, because padding changes count.
		encodeLongs(arrayOfByte, this.count, 8);
		int j = (int) (this.count[0] >>> 3) & 0x3F;
		int i = j < 56 ? 56 - j : 120 - j;
		update(padding, i);
		update(arrayOfByte, 8);
		encodeLongs(this.digest, this.state, 16);
	}

	private void copyBytes(byte[] paramArrayOfByte1,
			byte[] paramArrayOfByte2, int paramInt1, int paramInt2,
			int paramInt3) {
		for (int i = 0; i < paramInt3; i++) {
			paramArrayOfByte1[(paramInt1 + i)] = paramArrayOfByte2[(paramInt2 + i)];
		}
	}

	/**
	 * Runs the 64 MD5 steps over one 64-byte block and adds the result into the state.
	 */
	private void transformBlock(byte[] paramArrayOfByte) {
		long l1 = this.state[0];
		long l2 = this.state[1];
		long l3 = this.state[2];
		long l4 = this.state[3];
		long[] arrayOfLong = new long[16];
		decodeBytes(arrayOfLong, paramArrayOfByte, 64);

		long _a = l1, _b = l2, _c = l3, _d = l4;
		long _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[0], 7, 3614090360L);
		// After each step the working words rotate: a takes d, d takes c, c takes b, and the new
		// value becomes b.
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[1], 12, 3905402710L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[2], 17, 606105819L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[3], 22, 3250441966L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[4], 7, 4118548399L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[5], 12, 1200080426L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[6], 17, 2821735955L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[7], 22, 4249261313L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[8], 7, 1770035416L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[9], 12, 2336552879L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[10], 17, 4294925233L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[11], 22, 2304563134L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[12], 7, 1804603682L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[13], 12, 4254626195L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[14], 17, 2792965006L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, arrayOfLong[15], 22, 1236535329L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[1], 5, 4129170786L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[6], 9, 3225465664L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[11], 14, 643717713L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[0], 20, 3921069994L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[5], 5, 3593408605L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[10], 9, 38016083L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[15], 14, 3634488961L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[4], 20, 3889429448L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[9], 5, 568446438L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[14], 9, 3275163606L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[3], 14, 4107603335L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[8], 20, 1163531501L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[13], 5, 2850285829L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[2], 9, 4243563512L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[7], 14, 1735328473L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, arrayOfLong[12], 20, 2368359562L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[5], 4, 4294588738L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[8], 11, 2272392833L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[11], 16, 1839030562L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[14], 23, 4259657740L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[1], 4, 2763975236L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[4], 11, 1272893353L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[7], 16, 4139469664L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[10], 23, 3200236656L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[13], 4, 681279174L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[0], 11, 3936430074L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[3], 16, 3572445317L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[6], 23, 76029189L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[9], 4, 3654602809L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[12], 11, 3873151461L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[15], 16, 530742520L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, arrayOfLong[2], 23, 3299628645L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[0], 6, 4096336452L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[7], 10, 1126891415L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[14], 15, 2878612391L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[5], 21, 4237533241L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[12], 6, 1700485571L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[3], 10, 2399980690L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[10], 15, 4293915773L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[1], 21, 2240044497L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[8], 6, 1873313359L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[15], 10, 4264355552L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[6], 15, 2734768916L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[13], 21, 1309151649L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[4], 6, 4149444226L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[11], 10, 3174756917L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[2], 15, 718787259L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, arrayOfLong[9], 21, 3951481745L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		// The sums are not masked to 32 bits; only the low 32 bits reach the output bytes.
		this.state[0] += _a;
		this.state[1] += _b;
		this.state[2] += _c;
		this.state[3] += _d;
	}

	/**
	 * Writes each word as 4 little-endian bytes; paramInt is a byte count and must be a multiple
	 * of 4.
	 */
	private void encodeLongs(byte[] paramArrayOfByte,
			long[] paramArrayOfLong, int paramInt) {
		int j = 0;
		for (int i = 0; i < paramInt; i += 4) {
			paramArrayOfByte[i] = (byte) (int) (paramArrayOfLong[j] & 0xFF);
			paramArrayOfByte[(i + 1)] = (byte) (int) (paramArrayOfLong[j] >>> 8 & 0xFF);
			paramArrayOfByte[(i + 2)] = (byte) (int) (paramArrayOfLong[j] >>> 16 & 0xFF);
			paramArrayOfByte[(i + 3)] = (byte) (int) (paramArrayOfLong[j] >>> 24 & 0xFF);

			j++;
		}
	}

	/**
	 * Reads little-endian 4-byte groups into words, so 64 bytes give 16 words.
	 */
	private void decodeBytes(long[] paramArrayOfLong,
			byte[] paramArrayOfByte, int paramInt) {
		int j = 0;
		for (int i = 0; i < paramInt; i += 4) {
			paramArrayOfLong[j] = toUnsigned(paramArrayOfByte[i])
					| toUnsigned(paramArrayOfByte[(i + 1)]) << 8
					| toUnsigned(paramArrayOfByte[(i + 2)]) << 16
					| toUnsigned(paramArrayOfByte[(i + 3)]) << 24;

			j++;
		}
	}

	public static long toUnsigned(byte paramByte) {
		if (paramByte < 0) {
			return paramByte & 0xFF;
		}
		return paramByte;
	}

	/**
	 * Sign extension of a negative byte is harmless here: the mask keeps only the intended nibble,
	 * e.g. -1 gives "FF".
	 */
	public static String toHex(byte paramByte) {
		char[] arrayOfChar1 = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] arrayOfChar2 = new char[2];
		arrayOfChar2[0] = arrayOfChar1[(paramByte >>> 4 & 0xF)];
		arrayOfChar2[1] = arrayOfChar1[(paramByte & 0xF)];
		return new String(arrayOfChar2);
	}

	public static String md5(String paramString) {
		return new Md5().digestHex(paramString);
	}

}

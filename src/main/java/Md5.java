/**
 * Computes an MD5 digest of a string and returns it as 32 uppercase hexadecimal characters.
 * digestHex resets the state, then feeds the text's bytes to update. update gathers bytes into
 * 64-byte blocks and passes each full block to transformBlock. finish then pads the message,
 * appends its bit length and writes the state out as the 16-byte digest. Words are held in longs,
 * but only their low 32 bits reach the output, and one instance keeps its state in fields between
 * calls, so calls on it must not overlap.
 */
public class Md5 {
	/**
	 * Holds the result of the last digestHex call.
	 */
	public String hexDigest;
	/**
	 * The four 32-bit chaining words, held in longs.
	 */
	private long[] state = new long[4];
	/**
	 * Message length in bits, with the low part in count[0] and any carry in count[1].
	 */
	private long[] count = new long[2];
	/**
	 * Holds the bytes of a partial block between update calls.
	 */
	private byte[] buffer = new byte[64];
	private byte[] digest = new byte[16];
	/**
	 * Padding source for finish: one byte with only the top bit set, then zeros; finish takes
	 * between 1 and 64 bytes of it.
	 */
	public static final byte[] padding = { Byte.MIN_VALUE, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	public String digestHex(String text) {
		// Each call starts from reset, so an instance can be reused for unrelated strings;
		// getBytes uses the platform default encoding, so non-ASCII text may give different
		// digests on different devices.
		reset();
		byte[] bytes = text.getBytes();
		update(bytes, bytes.length);
		finish();
		this.hexDigest = "";
		// Each digest byte becomes two hex digits, giving a 32-character string.
		for (int i = 0; i < 16; i++) {
			this.hexDigest += toHex(this.digest[i]);
		}
		return this.hexDigest;
	}

	public Md5() {
		reset();
	}

	private void reset() {
		// Clears the bit count and loads the four starting words; this must run before the first
		// update of a new message.
		this.count[0] = 0L;
		this.count[1] = 0L;
		this.state[0] = 1732584193L;
		this.state[1] = 4023233417L;
		this.state[2] = 2562383102L;
		this.state[3] = 271733878L;
	}

	private long roundF(long x, long y, long z) {
		// Bitwise select: where x has a 1 take y, else z; XOR with 0xFFFFFFFF, the int -1 widened
		// to all ones, acts as a bitwise NOT.
		return x & y | (x ^ 0xFFFFFFFF)
				& z;
	}

	private long roundG(long x, long y, long z) {
		// Bitwise select on z: where z has a 1 take x, else y.
		return x & z | y
				& (z ^ 0xFFFFFFFF);
	}

	private long roundH(long x, long y, long z) {
		// Bitwise parity of the three words.
		return x ^ y ^ z;
	}

	private long roundI(long x, long y, long z) {
		// y XOR (x OR NOT z), bit by bit.
		return y
				^ (x | (z ^ 0xFFFFFFFF));
	}

	private long stepFF(long a, long b, long c,
			long d, long x, long s,
			long t) {
		// One step adds the round function, message word x and constant t to a, rotates left by s,
		// then adds b.
		a += roundF(b, c, d)
				+ x + t;
		// The int casts make this a 32-bit rotate; with s = 7, a left shift by 7 and an unsigned
		// right shift by 25 recombine the bits. Only the low 32 bits of the result are kept exact,
		// which is all that encodeLongs reads.
		a = (int) a << (int) s
				| (int) a >>> (int) (32L - s);
		a += b;
		return a;
	}

	private long stepGG(long a, long b, long c,
			long d, long x, long s,
			long t) {
		// Same step shape as stepFF, with roundG.
		a += roundG(b, c, d)
				+ x + t;
		a = (int) a << (int) s
				| (int) a >>> (int) (32L - s);
		a += b;
		return a;
	}

	private long stepHH(long a, long b, long c,
			long d, long x, long s,
			long t) {
		// Same step shape as stepFF, with roundH.
		a += roundH(b, c, d)
				+ x + t;
		a = (int) a << (int) s
				| (int) a >>> (int) (32L - s);
		a += b;
		return a;
	}

	private long stepII(long a, long b, long c,
			long d, long x, long s,
			long t) {
		// Same step shape as stepFF, with roundI.
		a += roundI(b, c, d)
				+ x + t;
		a = (int) a << (int) s
				| (int) a >>> (int) (32L - s);
		a += b;
		return a;
	}

	private void update(byte[] input, int length) {
		byte[] block = new byte[64];
		// Byte offset inside the current block, taken from the bit count as (bits / 8) mod 64.
		int i = (int) (this.count[0] >>> 3) & 0x3F;
		// If the new low count comes out smaller than the bits added, the addition wrapped, so one
		// is carried into count[1].
		if ((this.count[0] += length << 3) < length << 3) {
			this.count[1] += 1L;
		}
		this.count[1] += (length >>> 29);
		int k = 64 - i;
		int j = 0;
		// Once the input can complete the pending block, it is filled and transformed, then whole
		// 64-byte blocks go straight from the input. With 10 bytes pending and 60 new ones, k is
		// 54: 54 bytes finish the block, the loop runs zero times, and the last 6 bytes are
		// buffered at offset 0.
		if (length >= k) {
			copyBytes(this.buffer, input, i, 0, k);
			transformBlock(this.buffer);
			for (j = k; j + 63 < length; j += 64) {
				copyBytes(block, input, 0, j, 64);
				transformBlock(block);
			}
			i = 0;
		}
		// The remaining bytes, always fewer than 64, wait at offset i for the next call or for
		// finish.
		copyBytes(this.buffer, input, i, j, length - j);
	}

	private void finish() {
		byte[] bits = new byte[8];
		// The length is encoded before padding because the padding update itself raises count.
		encodeLongs(bits, this.count, 8);
		int j = (int) (this.count[0] >>> 3) & 0x3F;
		// Pads so that 8 bytes short of a block boundary is reached: 3 message bytes give j = 3
		// and 53 padding bytes, reaching 56; with j = 60 the padding is 60 bytes, reaching 120.
		// The 8 length bytes then complete the block.
		int i = j < 56 ? 56 - j : 120 - j;
		update(padding, i);
		update(bits, 8);
		encodeLongs(this.digest, this.state, 16);
	}

	private void copyBytes(byte[] output,
			byte[] input, int outputOffset, int inputOffset,
			int length) {
		// Copies index by index; offsets outside either array throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < length; i++) {
			output[(outputOffset + i)] = input[(inputOffset + i)];
		}
	}

	private void transformBlock(byte[] block) {
		long[] x = new long[16];
		decodeBytes(x, block, 64);

		// Working copies of the state. After each step the registers rotate, so the new value
		// becomes b and the old b, c and d move to c, d and a.
		long _a = this.state[0], _b = this.state[1], _c = this.state[2], _d = this.state[3];
		long _t;

		_t = stepFF(_a, _b, _c, _d, x[0], 7, 3614090360L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[1], 12, 3905402710L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[2], 17, 606105819L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[3], 22, 3250441966L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[4], 7, 4118548399L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[5], 12, 1200080426L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[6], 17, 2821735955L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[7], 22, 4249261313L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[8], 7, 1770035416L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[9], 12, 2336552879L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[10], 17, 4294925233L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[11], 22, 2304563134L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[12], 7, 1804603682L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[13], 12, 4254626195L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[14], 17, 2792965006L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepFF(_a, _b, _c, _d, x[15], 22, 1236535329L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		// The second group of 16 steps uses roundG and takes the message words in a different
		// order.
		_t = stepGG(_a, _b, _c, _d, x[1], 5, 4129170786L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[6], 9, 3225465664L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[11], 14, 643717713L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[0], 20, 3921069994L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[5], 5, 3593408605L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[10], 9, 38016083L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[15], 14, 3634488961L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[4], 20, 3889429448L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[9], 5, 568446438L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[14], 9, 3275163606L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[3], 14, 4107603335L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[8], 20, 1163531501L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[13], 5, 2850285829L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[2], 9, 4243563512L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[7], 14, 1735328473L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepGG(_a, _b, _c, _d, x[12], 20, 2368359562L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		// The third group of 16 steps uses roundH.
		_t = stepHH(_a, _b, _c, _d, x[5], 4, 4294588738L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[8], 11, 2272392833L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[11], 16, 1839030562L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[14], 23, 4259657740L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[1], 4, 2763975236L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[4], 11, 1272893353L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[7], 16, 4139469664L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[10], 23, 3200236656L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[13], 4, 681279174L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[0], 11, 3936430074L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[3], 16, 3572445317L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[6], 23, 76029189L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[9], 4, 3654602809L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[12], 11, 3873151461L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[15], 16, 530742520L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepHH(_a, _b, _c, _d, x[2], 23, 3299628645L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		// The fourth group of 16 steps uses roundI.
		_t = stepII(_a, _b, _c, _d, x[0], 6, 4096336452L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[7], 10, 1126891415L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[14], 15, 2878612391L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[5], 21, 4237533241L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[12], 6, 1700485571L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[3], 10, 2399980690L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[10], 15, 4293915773L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[1], 21, 2240044497L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[8], 6, 1873313359L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[15], 10, 4264355552L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[6], 15, 2734768916L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[13], 21, 1309151649L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[4], 6, 4149444226L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[11], 10, 3174756917L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[2], 15, 718787259L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		_t = stepII(_a, _b, _c, _d, x[9], 21, 3951481745L);
		_a = _d;
		_d = _c;
		_c = _b;
		_b = _t;

		// Adding the working words back into the state chains this block onto all earlier ones.
		this.state[0] += _a;
		this.state[1] += _b;
		this.state[2] += _c;
		this.state[3] += _d;
	}

	/**
	 * Writes each word as 4 little-endian bytes; length is a byte count and must be a multiple
	 * of 4.
	 */
	private void encodeLongs(byte[] output,
			long[] input, int length) {
		int j = 0;
		for (int i = 0; i < length; i += 4) {
			output[i] = (byte) (input[j] & 0xFF);
			output[(i + 1)] = (byte) (input[j] >>> 8 & 0xFF);
			output[(i + 2)] = (byte) (input[j] >>> 16 & 0xFF);
			output[(i + 3)] = (byte) (input[j] >>> 24 & 0xFF);

			j++;
		}
	}

	private void decodeBytes(long[] output,
			byte[] input, int length) {
		// Reads each 4 bytes little-endian into one word; toUnsigned stops negative bytes from
		// sign-extending, so bytes 0x01, 0x02, 0x00, 0x00 become 0x201.
		int j = 0;
		for (int i = 0; i < length; i += 4) {
			output[j] = toUnsigned(input[i])
					| toUnsigned(input[(i + 1)]) << 8
					| toUnsigned(input[(i + 2)]) << 16
					| toUnsigned(input[(i + 3)]) << 24;

			j++;
		}
	}

	public static long toUnsigned(byte b) {
		// Maps a signed byte onto 0 to 255, so -1 becomes 255.
		if (b < 0) {
			return b & 0xFF;
		}
		return b;
	}

	public static String toHex(byte b) {
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] hex = new char[2];
		// The high nibble comes first; b >>> 4 widens b to int with its sign, but the 0xF mask
		// keeps only four bits, so -1 gives "FF".
		hex[0] = digits[(b >>> 4 & 0xF)];
		hex[1] = digits[(b & 0xF)];
		return new String(hex);
	}

	public static String md5(String text) {
		// A fresh instance per call, so callers share no state.
		return new Md5().digestHex(text);
	}

}

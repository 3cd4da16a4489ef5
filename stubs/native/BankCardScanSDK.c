/*
 * Stand-in for the vendor's native recognition engine, libBankCardScanSDK.
 *
 * The vendor's library can't be had. This small replacement implements the natives of
 * com.pelrofen.nativelib.BankCardScan that the program calls, and computes every answer from
 * the pixels it is given (NV21 frames, luma first, or image files that Leptonica reads):
 *  - DetectCard: the card is the largest region on the other side of the luma's Otsu threshold
 *    from the search window's edge; its corners are returned top-left, top-right, bottom-right,
 *    bottom-left.
 *  - RecognizeCardPreview / RecognizeCardSelect: Tesseract (C API, "eng") does the reading, on
 *    the card region at twice its size (small print reads better), turned clockwise by 0, 90,
 *    180 or 270 degrees until a line reads as a card number. Lines are classed as number (13-19
 *    digits passing the Luhn check), valid-thru (MM/YY) and holder's name (two or more words of
 *    capitals); the brand and the issuer come from small prefix tables below. Positions are
 *    given in the frame's own coordinates.
 *  - ProcessImagePreview / ProcessImagePreviewSelect: the region the corners enclose, turned by
 *    result.rotateAngle, as B,G,R,A bytes: the order in which this host's Bitmap (Robolectric's
 *    native graphics) reads an ARGB_8888 buffer in copyPixelsFromBuffer.
 *  - InitEngine is the vendor's licence check: the stand-in refuses every key.
 * One Tesseract handle is shared: made when first needed, freed by ReleaseMemory, and guarded by
 * a mutex (the scan screen recognizes on a worker thread and releases from the main thread).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

#define MAX_LINES 32
#define MAX_TEXT 240
#define ITEM_NUMBER 40
#define ITEM_VALID_THRU 41
#define ITEM_HOLDER 42

/* BankCardScan.CCR_TYPE_* and CCR_CARD_TYPE_* */
enum { TYPE_UNKNOWN = 0, TYPE_CREDIT = 1, TYPE_DEBIT = 2 };
enum { CARD_UNKNOWN = 0, VISA = 4, MASTER = 5, MAESTRO = 6, AMEX = 7, DINERS = 8, DISCOVER = 9,
	JCB = 10, UNIONPAY = 11 };

/* Brands by the number's first `digits` digits (from lo to hi); the first match wins. */
static const struct { int digits, lo, hi, type; const char *name; } BRANDS[] = {
	{2, 34, 34, AMEX, "AMEX"}, {2, 37, 37, AMEX, "AMEX"}, {4, 3528, 3589, JCB, "JCB"},
	{3, 300, 305, DINERS, "DINERS"}, {2, 36, 36, DINERS, "DINERS"}, {2, 38, 39, DINERS, "DINERS"},
	{4, 6011, 6011, DISCOVER, "DISCOVER"}, {3, 644, 649, DISCOVER, "DISCOVER"},
	{2, 65, 65, DISCOVER, "DISCOVER"}, {2, 62, 62, UNIONPAY, "CHINA_UNIONPAY"},
	{1, 4, 4, VISA, "VISA"}, {2, 51, 55, MASTER, "MASTER"}, {4, 2221, 2720, MASTER, "MASTER"},
	{2, 50, 50, MAESTRO, "MAESTRO"}, {2, 56, 69, MAESTRO, "MAESTRO"},
};

/* Issuers by number prefix: institution code, Chinese and English name, card type. */
static const struct { const char *prefix, *id, *cn, *en; int type; } ISSUERS[] = {
	{"622202", "01020000", "中国工商银行", "Industrial and Commercial Bank of China", TYPE_DEBIT},
	{"622848", "01030000", "中国农业银行", "Agricultural Bank of China", TYPE_DEBIT},
	{"621661", "01040000", "中国银行", "Bank of China", TYPE_DEBIT},
	{"621700", "01050000", "中国建设银行", "China Construction Bank", TYPE_DEBIT},
	{"622588", "03080000", "招商银行", "China Merchants Bank", TYPE_DEBIT},
	{"622575", "03080000", "招商银行", "China Merchants Bank", TYPE_CREDIT},
};
#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

typedef struct {
	int type;
	char text[MAX_TEXT + 1];
	int l, t, r, b; /* box in the turned card image */
} Line;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *api; /* guarded by lock */

/* ---- Result fields ---- */

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return f;
}

static void set_int(JNIEnv *env, jobject o, const char *name, int v)
{
	(*env)->SetIntField(env, o, field(env, o, name, "I"), v);
}

static void set_str(JNIEnv *env, jobject o, const char *name, const char *v)
{
	jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
	(*env)->SetObjectField(env, o, field(env, o, name, "Ljava/lang/String;"), s);
	if (s)
		(*env)->DeleteLocalRef(env, s);
}

static void set_ints(JNIEnv *env, jobject o, const char *name, const int *v, int n)
{
	jintArray a = (*env)->GetObjectField(env, o, field(env, o, name, "[I"));
	if (!a)
		return;
	int len = (*env)->GetArrayLength(env, a);
	(*env)->SetIntArrayRegion(env, a, 0, n < len ? n : len, v);
	(*env)->DeleteLocalRef(env, a);
}

/* ---- images ---- */

static int clamp(double v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
}

/* An NV21 frame as an 8 bpp luma image, or with rgb as a 32 bpp colour image (gray when the
 * chroma is missing); NULL when the data is missing or shorter than the luma. */
static PIX *nv21_pix(JNIEnv *env, jbyteArray data, int w, int h, int rgb)
{
	if (!data || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, data) < (jlong) w * h)
		return NULL;
	int chroma = rgb && (*env)->GetArrayLength(env, data) >= (jlong) w * h + (jlong) w * ((h + 1) / 2);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	PIX *pix = pixCreate(w, h, rgb ? 32 : 8);
	for (int y = 0; y < h; y++) {
		l_uint32 *line = pixGetData(pix) + y * pixGetWpl(pix);
		for (int x = 0; x < w; x++) {
			int lum = d[y * w + x] & 0xff;
			if (!rgb) {
				SET_DATA_BYTE(line, x, lum);
				continue;
			}
			int v = 0, u = 0;
			if (chroma) {
				int k = w * h + (y / 2) * w + (x & ~1);
				v = (d[k] & 0xff) - 128;
				u = (d[k + 1] & 0xff) - 128;
			}
			composeRGBPixel(clamp(lum + 1.402 * v), clamp(lum - 0.344 * u - 0.714 * v),
					clamp(lum + 1.772 * u), line + x);
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return pix;
}

/* An image file as 8 bpp luma or 32 bpp colour; NULL when it can't be read. */
static PIX *file_pix(JNIEnv *env, jstring path, int rgb)
{
	if (!path)
		return NULL;
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	PIX *pix = pixRead(s);
	(*env)->ReleaseStringUTFChars(env, path, s);
	if (!pix)
		return NULL;
	PIX *out = rgb ? pixConvertTo32(pix) : pixConvertTo8(pix, 0);
	pixDestroy(&pix);
	return out;
}

/* The box around the points of c (x, y pairs), clipped to w x h; NULL when empty. */
static BOX *box_of(const int *c, int n, int w, int h)
{
	int x0 = w, y0 = h, x1 = 0, y1 = 0;
	for (int i = 0; i + 1 < n; i += 2) {
		x0 = c[i] < x0 ? c[i] : x0;
		x1 = c[i] > x1 ? c[i] : x1;
		y0 = c[i + 1] < y0 ? c[i + 1] : y0;
		y1 = c[i + 1] > y1 ? c[i + 1] : y1;
	}
	x0 = x0 < 0 ? 0 : x0;
	y0 = y0 < 0 ? 0 : y0;
	x1 = x1 > w ? w : x1;
	y1 = y1 > h ? h : y1;
	return x1 > x0 && y1 > y0 ? boxCreate(x0, y0, x1 - x0, y1 - y0) : NULL;
}

/* The box that the four corners of a Java int[8] enclose; NULL when missing or outside. */
static BOX *corners_box(JNIEnv *env, jintArray a, int w, int h)
{
	int c[8];
	if (!a || (*env)->GetArrayLength(env, a) < 8)
		return NULL;
	(*env)->GetIntArrayRegion(env, a, 0, 8, c);
	return box_of(c, 8, w, h);
}

/* Finds the card in the window x0..x1, y0..y1 of a luma image: the largest 4-connected region
 * on the other side of the Otsu threshold from the window's edge, covering at least 1/16 of it.
 * Writes its corners (top-left, top-right, bottom-right, bottom-left) to c; 0 when none. */
static int find_card(PIX *gray, int x0, int y0, int x1, int y1, int c[8])
{
	int ww = x1 - x0, wh = y1 - y0, wpl = pixGetWpl(gray), found = 0;
	if (ww < 16 || wh < 16)
		return 0;
	l_uint32 *data = pixGetData(gray);
	double hist[256] = {0}, sum = 0, below = 0, sumBelow = 0, best = 0, gap = 0;
	int t = 0, n = ww * wh, edge = 0, bright = 0;
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++)
			hist[GET_DATA_BYTE(data + y * wpl, x)]++;
	for (int i = 0; i < 256; i++)
		sum += i * hist[i];
	for (int i = 0; i < 255; i++) {
		below += hist[i];
		sumBelow += i * hist[i];
		if (below == 0 || below == n)
			continue;
		double mb = sumBelow / below, ma = (sum - sumBelow) / (n - below);
		double v = below * (n - below) * (ma - mb) * (ma - mb);
		if (v > best) {
			best = v;
			t = i;
			gap = ma - mb;
		}
	}
	if (gap < 40) /* nothing stands out */
		return 0;
	unsigned char *m = malloc(n);
	int *stack = malloc(n * sizeof(int));
	for (int y = y0; y < y1; y++)
		for (int x = x0; x < x1; x++) {
			int on = GET_DATA_BYTE(data + y * wpl, x) > t;
			m[(y - y0) * ww + x - x0] = on;
			if (x == x0 || y == y0 || x == x1 - 1 || y == y1 - 1) {
				edge++;
				bright += on;
			}
		}
	if (2 * bright > edge) /* bright edge: the card is the dark side */
		for (int i = 0; i < n; i++)
			m[i] = !m[i];
	int largest = n / 16;
	for (int start = 0; start < n; start++) {
		if (!m[start])
			continue;
		/* flood fill, keeping the extreme points along the diagonals */
		int top = 0, size = 0, minS = 1 << 30, maxS = -minS, minD = minS, maxD = -minS, k[8];
		m[start] = 0;
		stack[top++] = start;
		while (top) {
			int i = stack[--top], x = i % ww, y = i / ww;
			size++;
			if (x + y < minS) { minS = x + y; k[0] = x; k[1] = y; }
			if (x - y > maxD) { maxD = x - y; k[2] = x + 1; k[3] = y; }
			if (x + y > maxS) { maxS = x + y; k[4] = x + 1; k[5] = y + 1; }
			if (x - y < minD) { minD = x - y; k[6] = x; k[7] = y + 1; }
			if (x > 0 && m[i - 1]) { m[i - 1] = 0; stack[top++] = i - 1; }
			if (x < ww - 1 && m[i + 1]) { m[i + 1] = 0; stack[top++] = i + 1; }
			if (y > 0 && m[i - ww]) { m[i - ww] = 0; stack[top++] = i - ww; }
			if (y < wh - 1 && m[i + ww]) { m[i + ww] = 0; stack[top++] = i + ww; }
		}
		if (size > largest) {
			largest = size;
			found = 1;
			for (int j = 0; j < 8; j += 2) {
				c[j] = k[j] + x0;
				c[j + 1] = k[j + 1] + y0;
			}
		}
	}
	free(m);
	free(stack);
	return found;
}

/* ---- reading ---- */

static int luhn(const char *d)
{
	int n = strlen(d), sum = 0;
	for (int i = 0; i < n; i++) {
		int v = d[n - 1 - i] - '0';
		if (i & 1)
			v = v * 2 > 9 ? v * 2 - 9 : v * 2;
		sum += v;
	}
	return sum % 10 == 0;
}

/* Classes a line of text; writes the field's text to out (as long as s). */
static int classify(const char *s, char *out)
{
	int digits = 0, other = 0, words = 0, letter = 0, caps = 1;
	for (const char *p = s; *p; p++) {
		if (isdigit((unsigned char) *p))
			out[digits++] = *p;
		else if (!isspace((unsigned char) *p))
			other = 1;
	}
	out[digits] = 0;
	if (!other && digits >= 13 && digits <= 19 && luhn(out))
		return ITEM_NUMBER;
	for (const char *p = s; *p; p++)
		if ((p == s || !isdigit((unsigned char) p[-1])) && isdigit((unsigned char) p[0])
				&& isdigit((unsigned char) p[1]) && p[2] == '/' && isdigit((unsigned char) p[3])
				&& isdigit((unsigned char) p[4]) && !isdigit((unsigned char) p[5])) {
			int month = (p[0] - '0') * 10 + p[1] - '0';
			if (month >= 1 && month <= 12) {
				memcpy(out, p, 5);
				out[5] = 0;
				return ITEM_VALID_THRU;
			}
		}
	char *o = out;
	for (const char *p = s; *p && caps; p++) {
		if (*p >= 'A' && *p <= 'Z') {
			if (!letter && words++)
				*o++ = ' ';
			*o++ = *p;
			letter = 1;
		} else {
			caps = isspace((unsigned char) *p);
			letter = 0;
		}
	}
	*o = 0;
	return caps && words >= 2 ? ITEM_HOLDER : 0;
}

/* The shared Tesseract handle, made when first needed; call with lock held. */
static TessBaseAPI *tesseract(void)
{
	if (!api) {
		api = TessBaseAPICreate();
		if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
			TessBaseAPIDelete(api);
			return api = NULL;
		}
		TessBaseAPISetVariable(api, "debug_file", "/dev/null");
		TessBaseAPISetPageSegMode(api, PSM_SINGLE_BLOCK);
	}
	return api;
}

/* Reads pix with Tesseract, at twice its size, and keeps the classed lines with their boxes in
 * pix; returns their number, and sets *number when one of them is a card number. */
static int read_lines(PIX *pix, Line *lines, int *number)
{
	int n = 0;
	pthread_mutex_lock(&lock);
	TessBaseAPI *t = tesseract();
	PIX *big = t ? pixScale(pix, 2.0, 2.0) : NULL;
	if (big) {
		TessBaseAPISetImage2(t, big);
		TessBaseAPISetSourceResolution(t, 300);
		TessResultIterator *it = TessBaseAPIRecognize(t, NULL) == 0 ? TessBaseAPIGetIterator(t) : NULL;
		if (it) {
			do {
				char *text = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
				if (!text)
					continue;
				Line *line = &lines[n];
				char s[MAX_TEXT + 1];
				snprintf(s, sizeof s, "%s", text);
				TessDeleteText(text);
				line->type = classify(s, line->text);
				if (!line->type)
					continue;
				TessPageIteratorBoundingBox(TessResultIteratorGetPageIteratorConst(it), RIL_TEXTLINE,
						&line->l, &line->t, &line->r, &line->b);
				line->l /= 2;
				line->t /= 2;
				line->r /= 2;
				line->b /= 2;
				*number |= line->type == ITEM_NUMBER;
				n++;
			} while (n < MAX_LINES && TessResultIteratorNext(it, RIL_TEXTLINE));
			TessResultIteratorDelete(it);
		}
		TessBaseAPIClear(t);
		pixDestroy(&big);
	}
	pthread_mutex_unlock(&lock);
	return n;
}

/* Maps a point of a w x h image turned clockwise by q quarters back into the image. */
static void unturn(int q, int w, int h, int *x, int *y)
{
	int a = *x, b = *y;
	if (q == 1) { *x = b; *y = h - a; }
	if (q == 2) { *x = w - a; *y = h - b; }
	if (q == 3) { *x = w - b; *y = a; }
}

/* Recognizes the card in a luma image whose top-left lies at (ox, oy) of the frame, filling
 * result. Returns the number of lines when a card number was read, else 0. */
static int recognize(JNIEnv *env, PIX *gray, int ox, int oy, jobject result)
{
	int w = pixGetWidth(gray), h = pixGetHeight(gray), c[8];
	BOX *box = find_card(gray, 0, 0, w, h, c) ? box_of(c, 8, w, h) : NULL;
	if (!box)
		box = boxCreate(0, 0, w, h);
	PIX *card = pixClipRectangle(gray, box, NULL);
	int cw = pixGetWidth(card), ch = pixGetHeight(card);
	/* a card is wider than high: first the turns that make it so */
	static const int ORDER[2][4] = {{0, 2, 1, 3}, {1, 3, 0, 2}};
	Line lines[MAX_LINES];
	int n = 0, q = 0, number = 0;
	for (int i = 0; i < 4 && !number; i++) {
		q = ORDER[ch > cw][i];
		PIX *turned = pixRotateOrth(card, q);
		n = read_lines(turned, lines, &number);
		pixDestroy(&turned);
	}
	pixDestroy(&card);
	int bx = box->x + ox, by = box->y + oy;
	boxDestroy(&box);
	if (!number || !result)
		return 0;

	int types[MAX_LINES] = {0}, pos[MAX_LINES * 4] = {0}, orig[MAX_LINES * 8] = {0};
	jobjectArray texts = (*env)->GetObjectField(env, result,
			field(env, result, "lineText", "[Ljava/lang/String;"));
	const char *digits = NULL;
	for (int i = 0; i < n; i++) {
		/* corners in reading order, mapped back into the frame */
		int *o = orig + i * 8, x0 = 1 << 30, y0 = x0, x1 = -x0, y1 = -x0;
		int k[8] = {lines[i].l, lines[i].t, lines[i].r, lines[i].t, lines[i].r, lines[i].b, lines[i].l, lines[i].b};
		for (int j = 0; j < 8; j += 2) {
			unturn(q, cw, ch, &k[j], &k[j + 1]);
			o[j] = k[j] + bx;
			o[j + 1] = k[j + 1] + by;
			x0 = o[j] < x0 ? o[j] : x0;
			x1 = o[j] > x1 ? o[j] : x1;
			y0 = o[j + 1] < y0 ? o[j + 1] : y0;
			y1 = o[j + 1] > y1 ? o[j + 1] : y1;
		}
		int p[4] = {x0, y0, x1 - x0, y1 - y0};
		memcpy(pos + i * 4, p, sizeof p);
		types[i] = lines[i].type;
		if (types[i] == ITEM_NUMBER && !digits)
			digits = lines[i].text;
		if (texts && i < (*env)->GetArrayLength(env, texts)) {
			jstring s = (*env)->NewStringUTF(env, lines[i].text);
			(*env)->SetObjectArrayElement(env, texts, i, s);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	if (texts)
		(*env)->DeleteLocalRef(env, texts);
	set_int(env, result, "linesNum", n);
	set_ints(env, result, "lineType", types, MAX_LINES);
	set_ints(env, result, "linePos", pos, MAX_LINES * 4);
	set_ints(env, result, "lineOriginalPos", orig, MAX_LINES * 8);
	set_int(env, result, "rotateAngle", q * 90);

	int brand = CARD_UNKNOWN;
	const char *brandName = "UNKNOWN";
	for (int i = 0; i < COUNT(BRANDS) && brand == CARD_UNKNOWN; i++) {
		int lead = 0;
		for (int j = 0; j < BRANDS[i].digits; j++)
			lead = lead * 10 + digits[j] - '0';
		if (lead >= BRANDS[i].lo && lead <= BRANDS[i].hi) {
			brand = BRANDS[i].type;
			brandName = BRANDS[i].name;
		}
	}
	set_int(env, result, "type", brand);
	set_str(env, result, "cardType", brandName);
	int issuer = -1;
	for (int i = 0; i < COUNT(ISSUERS) && issuer < 0; i++)
		if (!strncmp(digits, ISSUERS[i].prefix, strlen(ISSUERS[i].prefix)))
			issuer = i;
	set_int(env, result, "bankCardType", issuer < 0 ? TYPE_UNKNOWN : ISSUERS[issuer].type);
	set_str(env, result, "cardInsId", issuer < 0 ? NULL : ISSUERS[issuer].id);
	set_str(env, result, "cardInsName", issuer < 0 ? NULL : ISSUERS[issuer].cn);
	return n;
}

/* Cuts the region that bounds enclose out of a colour image, turned by result.rotateAngle, into
 * result.processedImage (B, G, R, A, as this host's Bitmap reads it). Returns the new width, or
 * < 0. */
static int cut_out(JNIEnv *env, PIX *rgb, jintArray bounds, jobject result)
{
	BOX *box = result ? corners_box(env, bounds, pixGetWidth(rgb), pixGetHeight(rgb)) : NULL;
	if (!box)
		return -1;
	jint angle = (*env)->GetIntField(env, result, field(env, result, "rotateAngle", "I"));
	PIX *crop = pixClipRectangle(rgb, box, NULL);
	PIX *out = pixRotateOrth(crop, (angle % 360 + 360) % 360 / 90);
	int w = pixGetWidth(out), h = pixGetHeight(out), wpl = pixGetWpl(out);
	unsigned char *bytes = malloc((size_t) w * h * 4);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			unsigned char *b = bytes + ((size_t) y * w + x) * 4;
			int r, g, bl;
			extractRGBValues(pixGetData(out)[y * wpl + x], &r, &g, &bl);
			b[0] = bl;
			b[1] = g;
			b[2] = r;
			b[3] = 255;
		}
	jbyteArray a = (*env)->NewByteArray(env, w * h * 4);
	(*env)->SetByteArrayRegion(env, a, 0, w * h * 4, (jbyte *) bytes);
	(*env)->SetObjectField(env, result, field(env, result, "processedImage", "[B"), a);
	set_int(env, result, "newWidth", w);
	set_int(env, result, "newHeight", h);
	free(bytes);
	pixDestroy(&out);
	pixDestroy(&crop);
	boxDestroy(&box);
	return w;
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_InitEngine(JNIEnv *env, jclass cls,
		jobject ctx, jstring modeldir, jstring licenseName, jstring licenseKey)
{
	return -1; /* the vendor's licence check: no key passes the stand-in */
}

JNIEXPORT jstring JNICALL Java_com_pelrofen_nativelib_BankCardScan_GetVersion(JNIEnv *env, jclass cls)
{
	char s[96];
	snprintf(s, sizeof s, "BankCardScanSDK stand-in 1.0 (Tesseract %s)", TessVersion());
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_DetectCard(JNIEnv *env, jclass cls,
		jbyteArray data, jint width, jint height, jint left, jint top, jint right, jint bottom,
		jintArray bounds)
{
	int c[8];
	PIX *gray = bounds && (*env)->GetArrayLength(env, bounds) >= 8 ? nv21_pix(env, data, width, height, 0) : NULL;
	if (!gray)
		return -1;
	int found = find_card(gray, left < 0 ? 0 : left, top < 0 ? 0 : top,
			right < 0 || right > width ? width : right, bottom < 0 || bottom > height ? height : bottom, c);
	pixDestroy(&gray);
	if (found)
		(*env)->SetIntArrayRegion(env, bounds, 0, 8, c);
	return found;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_RecognizeCardPreview(JNIEnv *env,
		jclass cls, jbyteArray data, jint width, jint height, jobject result)
{
	PIX *gray = nv21_pix(env, data, width, height, 0);
	if (!gray)
		return -1;
	int n = recognize(env, gray, 0, 0, result);
	pixDestroy(&gray);
	return n;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_ProcessImagePreview(JNIEnv *env,
		jclass cls, jbyteArray data, jint width, jint height, jintArray bounds, jobject result)
{
	PIX *rgb = nv21_pix(env, data, width, height, 1);
	if (!rgb)
		return -1;
	int ret = cut_out(env, rgb, bounds, result);
	pixDestroy(&rgb);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_RecognizeCardSelect(JNIEnv *env,
		jclass cls, jstring filepath, jobject result, jintArray points)
{
	PIX *gray = file_pix(env, filepath, 0);
	if (!gray)
		return -1;
	BOX *box = points ? corners_box(env, points, pixGetWidth(gray), pixGetHeight(gray))
			: boxCreate(0, 0, pixGetWidth(gray), pixGetHeight(gray));
	int n = -2;
	if (box) {
		PIX *region = pixClipRectangle(gray, box, NULL);
		n = recognize(env, region, box->x, box->y, result);
		pixDestroy(&region);
		boxDestroy(&box);
	}
	pixDestroy(&gray);
	return n;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_ProcessImagePreviewSelect(JNIEnv *env,
		jclass cls, jstring filepath, jintArray points, jobject result)
{
	PIX *rgb = file_pix(env, filepath, 1);
	if (!rgb)
		return -1;
	int ret = cut_out(env, rgb, points, result);
	pixDestroy(&rgb);
	return ret;
}

JNIEXPORT jobjectArray JNICALL Java_com_pelrofen_nativelib_BankCardScan_GetInstNameCn(JNIEnv *env,
		jclass cls, jstring instCode)
{
	if (!instCode)
		return NULL;
	const char *code = (*env)->GetStringUTFChars(env, instCode, NULL);
	int issuer = -1;
	for (int i = 0; i < COUNT(ISSUERS) && issuer < 0; i++)
		if (!strcmp(code, ISSUERS[i].id))
			issuer = i;
	(*env)->ReleaseStringUTFChars(env, instCode, code);
	if (issuer < 0)
		return NULL;
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jobjectArray names = (*env)->NewObjectArray(env, 2, string, NULL);
	(*env)->SetObjectArrayElement(env, names, 0, (*env)->NewStringUTF(env, ISSUERS[issuer].cn));
	(*env)->SetObjectArrayElement(env, names, 1, (*env)->NewStringUTF(env, ISSUERS[issuer].en));
	return names;
}

JNIEXPORT jint JNICALL Java_com_pelrofen_nativelib_BankCardScan_ReleaseMemory(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (api) {
		TessBaseAPIEnd(api);
		TessBaseAPIDelete(api);
		api = NULL;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

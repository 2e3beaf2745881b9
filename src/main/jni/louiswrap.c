/*
 * JNI glue of LibLouisWrapper on liblouis: its five native methods.
 * Braille goes in and out as bytes, one cell a byte, bit 0 for dot 1 up to bit 7 for dot 8.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <liblouis.h>

static jclass translation_result_class;
static jmethodID translation_result_constructor;
static char tables_dir[4096];

/* Java's UTF-16 text to liblouis widechars; returns the count written. */
static int to_widechars(const jchar *in, int in_len, widechar *out)
{
	int n = 0;
	for (int i = 0; i < in_len; i++) {
		unsigned int c = in[i];
		if (sizeof(widechar) > 2 && c >= 0xD800 && c < 0xDC00 && i + 1 < in_len
				&& in[i + 1] >= 0xDC00 && in[i + 1] < 0xE000) {
			c = 0x10000 + ((c - 0xD800) << 10) + (in[i + 1] - 0xDC00);
			i++;
		}
		out[n++] = (widechar) c;
	}
	return n;
}

/* liblouis widechars to a Java string. */
static jstring to_jstring(JNIEnv *env, const widechar *in, int in_len)
{
	jchar *out = malloc(sizeof(jchar) * (2 * in_len + 1));
	int n = 0;
	for (int i = 0; i < in_len; i++) {
		unsigned int c = in[i];
		if (c >= 0x10000) {
			c -= 0x10000;
			out[n++] = (jchar) (0xD800 + (c >> 10));
			out[n++] = (jchar) (0xDC00 + (c & 0x3FF));
		} else {
			out[n++] = (jchar) c;
		}
	}
	jstring result = (*env)->NewString(env, out, n);
	free(out);
	return result;
}

JNIEXPORT void JNICALL
Java_abk_keyboard_LibLouisWrapper_classInitNative(JNIEnv *env, jclass clazz)
{
	jclass local = (*env)->FindClass(env, "abk/keyboard/TranslationResult");
	translation_result_class = (*env)->NewGlobalRef(env, local);
	translation_result_constructor = (*env)->GetMethodID(env, local, "<init>", "([BI)V");
}

JNIEXPORT void JNICALL
Java_abk_keyboard_LibLouisWrapper_setTablesDirNative(JNIEnv *env, jclass clazz, jstring dir)
{
	const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
	/* Compiled tables stay cached by name: drop them when the folder changes. */
	if (strcmp(path, tables_dir) != 0) {
		lou_free();
		strncpy(tables_dir, path, sizeof(tables_dir) - 1);
		lou_setDataPath(tables_dir);
	}
	(*env)->ReleaseStringUTFChars(env, dir, path);
}

JNIEXPORT jboolean JNICALL
Java_abk_keyboard_LibLouisWrapper_checkTableNative(JNIEnv *env, jclass clazz, jstring table_list)
{
	const char *tables = (*env)->GetStringUTFChars(env, table_list, NULL);
	/* liblouis crashes on an empty table name */
	jboolean found = tables[0] != '\0' && lou_getTable(tables) != NULL;
	(*env)->ReleaseStringUTFChars(env, table_list, tables);
	return found;
}

JNIEXPORT jobject JNICALL
Java_abk_keyboard_LibLouisWrapper_translateNative(JNIEnv *env, jclass clazz, jstring text,
		jstring table_name, jint cursor_position)
{
	const char *table = (*env)->GetStringUTFChars(env, table_name, NULL);
	int text_len = (*env)->GetStringLength(env, text);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	widechar *in = malloc(sizeof(widechar) * (text_len + 1));
	int in_len = to_widechars(chars, text_len, in);
	(*env)->ReleaseStringChars(env, text, chars);

	int out_len = in_len * 4 + 16;
	widechar *out = malloc(sizeof(widechar) * out_len);
	int cursor = cursor_position;
	jobject result = NULL;
	if (table[0] != '\0' && lou_translate(table, in, &in_len, out, &out_len, NULL, NULL, NULL,
			NULL, cursor >= 0 ? &cursor : NULL, dotsIO)) {
		jbyteArray cells = (*env)->NewByteArray(env, out_len);
		jbyte *bytes = (*env)->GetByteArrayElements(env, cells, NULL);
		for (int i = 0; i < out_len; i++)
			bytes[i] = (jbyte) (out[i] & 0xFF);
		(*env)->ReleaseByteArrayElements(env, cells, bytes, 0);
		result = (*env)->NewObject(env, translation_result_class, translation_result_constructor,
				cells, (jint) cursor);
	}
	free(in);
	free(out);
	(*env)->ReleaseStringUTFChars(env, table_name, table);
	return result;
}

JNIEXPORT jstring JNICALL
Java_abk_keyboard_LibLouisWrapper_backTranslateNative(JNIEnv *env, jclass clazz, jbyteArray line,
		jstring back_table_name)
{
	if (back_table_name == NULL)
		return (*env)->NewStringUTF(env, "");
	const char *table = (*env)->GetStringUTFChars(env, back_table_name, NULL);
	int in_len = (*env)->GetArrayLength(env, line);
	jbyte *bytes = (*env)->GetByteArrayElements(env, line, NULL);
	widechar *in = malloc(sizeof(widechar) * (in_len + 1));
	for (int i = 0; i < in_len; i++)
		in[i] = LOU_DOTS | (bytes[i] & 0xFF);
	(*env)->ReleaseByteArrayElements(env, line, bytes, JNI_ABORT);

	int out_len = in_len * 16 + 16;
	widechar *out = malloc(sizeof(widechar) * out_len);
	jstring result;
	if (table[0] != '\0' && lou_backTranslateString(table, in, &in_len, out, &out_len, NULL, NULL,
			dotsIO))
		result = to_jstring(env, out, out_len);
	else
		result = (*env)->NewStringUTF(env, "");
	free(in);
	free(out);
	(*env)->ReleaseStringUTFChars(env, back_table_name, table);
	return result;
}

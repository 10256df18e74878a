// STAND-IN: the web searchers' natives of the stand-in library `main` (KugouLyricsSearcher, QQSearcher,
// XiamiSearcher2, KuwoSearcher, Music163Searcher). They are new templates for the local web stand-in
// (stubs/web/WebStandIn.java), not the originals: every address points at the base read at call time from
// the Java System property `musictageditor.web` (default http://127.0.0.1:8080). The format specifiers follow
// the argument types of each String.format call in the Java code. Music163's f() wraps its JSON unchanged
// as {"a":json,"b":""} (the stand-in reads the form field p), q() and g() hand their text back unchanged,
// and Xiami's a() "signs" with the stand-in's own check sum (FNV-1a 32, the same as WebStandIn.fnv).
#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <string>

namespace {

std::string utf(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string out = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return out;
}

jstring jstr(JNIEnv* env, const std::string& s) {
    return env->NewStringUTF(s.c_str());
}

// The stand-in's address: System.getProperty("musictageditor.web", "http://127.0.0.1:8080"), no trailing '/'.
std::string base(JNIEnv* env) {
    std::string out = "http://127.0.0.1:8080";
    jclass system = env->FindClass("java/lang/System");
    if (system == nullptr) { env->ExceptionClear(); return out; }
    jmethodID get = env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (get == nullptr) { env->ExceptionClear(); return out; }
    jstring key = env->NewStringUTF("musictageditor.web");
    jstring def = env->NewStringUTF(out.c_str());
    jstring value = static_cast<jstring>(env->CallStaticObjectMethod(system, get, key, def));
    if (env->ExceptionCheck()) {
        env->ExceptionClear();
    } else if (value != nullptr) {
        out = utf(env, value);
        env->DeleteLocalRef(value);
    }
    env->DeleteLocalRef(key);
    env->DeleteLocalRef(def);
    env->DeleteLocalRef(system);
    while (!out.empty() && out.back() == '/') out.pop_back();
    return out;
}

jstring at(JNIEnv* env, const char* path) {
    return jstr(env, base(env) + path);
}

std::string fnv(const std::string& s) {
    uint32_t h = 0x811c9dc5u;
    for (unsigned char c : s) {
        h ^= c;
        h *= 0x01000193u;
    }
    char buf[9];
    std::snprintf(buf, sizeof buf, "%08x", h);
    return buf;
}

std::string jsonQuote(const std::string& s) {
    std::string out = "\"";
    for (unsigned char c : s) {
        switch (c) {
            case '"': out += "\\\""; break;
            case '\\': out += "\\\\"; break;
            case '\n': out += "\\n"; break;
            case '\r': out += "\\r"; break;
            case '\t': out += "\\t"; break;
            default:
                if (c < 0x20) {
                    char buf[7];
                    std::snprintf(buf, sizeof buf, "\\u%04x", c);
                    out += buf;
                } else {
                    out += static_cast<char>(c);
                }
        }
    }
    return out + "\"";
}

}  // namespace

extern "C" {

// ---- KugouLyricsSearcher: a() = format(keyword, int max); b() = format(keyword, String hash, int duration ms)
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Kugou_KugouLyricsSearcher_a(JNIEnv* env, jclass) {
    return at(env, "/kugou/search?keyword=%s&pagesize=%d&page=1");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Kugou_KugouLyricsSearcher_b(JNIEnv* env, jclass) {
    return at(env, "/kugou/lyric?keyword=%s&hash=%s&duration=%d");
}

// ---- QQSearcher: a() = format(int n, query, callback); b() = format(song mid, callback); c() = format(album mid)
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_QQ_QQSearcher_a(JNIEnv* env, jclass) {
    return at(env, "/qq/search?n=%d&w=%s&format=jsonp&callback=%s");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_QQ_QQSearcher_b(JNIEnv* env, jclass) {
    return at(env, "/qq/lyric?songmid=%s&format=jsonp&callback=%s");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_QQ_QQSearcher_c(JNIEnv* env, jclass) {
    return at(env, "/cover/%s/300.jpg");
}

// ---- XiamiSearcher2
// a(cookie, json, urlencoded json): the search body, carrying the token of the cookie's _m_h5_tk and a sum.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Xiami_XiamiSearcher2_a(JNIEnv* env, jclass, jstring cookie, jstring json, jstring encoded) {
    (void) json;
    std::string c = utf(env, cookie);
    std::string data = utf(env, encoded);
    std::string token;
    const std::string name = "_m_h5_tk=";
    size_t p = c.find(name);
    if (p != std::string::npos) {
        p += name.size();
        size_t e = c.find_first_of("_;", p);
        token = c.substr(p, e == std::string::npos ? std::string::npos : e - p);
    }
    return jstr(env, "token=" + token + "&data=" + data + "&sign=" + fnv(token + "&" + data));
}
// b(): the body posted to get fresh cookies.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Xiami_XiamiSearcher2_b(JNIEnv* env, jclass) {
    return jstr(env, "op=token");
}
// c(): the API address (search and cookie refresh).
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Xiami_XiamiSearcher2_c(JNIEnv* env, jclass) {
    return at(env, "/xiami/api");
}
// d(): the Referer.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Xiami_XiamiSearcher2_d(JNIEnv* env, jclass) {
    return at(env, "/xiami/");
}
// e(): the cookie sent before the server has set one.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Xiami_XiamiSearcher2_e(JNIEnv* env, jclass) {
    return jstr(env, "xm_guest=1");
}

// ---- KuwoSearcher: a() = format(query, int n); b() = format(music id) with a String id, and with the int 157719
// for the probe, so %s.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Kuwo_KuwoSearcher_a(JNIEnv* env, jclass) {
    return at(env, "/kuwo/search?all=%s&rn=%d&pn=0&ft=music&rformat=json&encoding=utf8");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Kuwo_KuwoSearcher_b(JNIEnv* env, jclass) {
    return at(env, "/kuwo/song?musicId=%s");
}

// ---- Music163Searcher
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_a(JNIEnv* env, jclass) {
    return at(env, "/163/search");
}
// b(): the form body, format(urlencoded a, urlencoded b).
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_b(JNIEnv* env, jclass) {
    return jstr(env, "p=%s&k=%s");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_c(JNIEnv* env, jclass) {
    return at(env, "/163/lyric");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_h(JNIEnv* env, jclass) {
    return at(env, "/163/detail");
}
// i(): format(long album id).
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_i(JNIEnv* env, jclass) {
    return at(env, "/163/album/%d");
}
// e()/d(): name and value of the extra request header.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_e(JNIEnv* env, jclass) {
    return jstr(env, "X-Client");
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_d(JNIEnv* env, jclass) {
    return jstr(env, "musictageditor");
}
// f(json): the request parameters, {"a":<the json text>,"b":""}.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_f(JNIEnv* env, jclass, jstring input) {
    return jstr(env, "{\"a\":" + jsonQuote(utf(env, input)) + ",\"b\":\"\"}");
}
// q(comment) and g(comment): the stand-in keeps the "music:{json}" comment as it is, both ways.
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_q(JNIEnv* env, jclass, jstring text) {
    return text;
}
JNIEXPORT jstring JNICALL Java_com_pelreren_musictageditor_Web_Music163_Music163Searcher_g(JNIEnv* env, jclass, jstring text) {
    return text;
}

}  // extern "C"

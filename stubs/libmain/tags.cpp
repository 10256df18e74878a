// Stand-in for the app's native library `main`: the tag part (the natives of
// com.pelreren.musictageditor.Object.MusicTag). It is written from the Java callers alone and
// does the tag reading and writing they expect on Debian's TagLib 1.13; it is not the app's
// original library. The web searchers' natives live in web.cpp beside this file.
//
// Native state: each MusicTag object keeps a pointer to its open file in its `long duration`
// field, which no Java code uses. a()/aa() set it (freeing an earlier one), b() frees it and
// zeroes it. Every object owns its own state, so there is no shared table to lock.
//
// Codes returned by aa() as "false,<code>,<detail>", indexes of R.array.invalid_file_error_messages
// (each message takes the detail as %s):
//   0  file not found            detail: file name
//   1  file cannot be read       detail: file name
//   2  file is empty             detail: file name
//   3  unsupported file type     detail: file extension, or "unknown"
//   4  invalid or damaged file   detail: detected format, e.g. "MP3"

#include <jni.h>

#include <sys/stat.h>
#include <unistd.h>

#include <filesystem>
#include <string>
#include <vector>

#include <taglib/fileref.h>
#include <taglib/tfilestream.h>
#include <taglib/tpropertymap.h>
#include <taglib/tag.h>
#include <taglib/mpegfile.h>
#include <taglib/flacfile.h>
#include <taglib/flacpicture.h>
#include <taglib/flacproperties.h>
#include <taglib/oggfile.h>
#include <taglib/vorbisfile.h>
#include <taglib/opusfile.h>
#include <taglib/oggflacfile.h>
#include <taglib/speexfile.h>
#include <taglib/xiphcomment.h>
#include <taglib/mp4file.h>
#include <taglib/mp4tag.h>
#include <taglib/mp4coverart.h>
#include <taglib/mp4properties.h>
#include <taglib/asffile.h>
#include <taglib/asftag.h>
#include <taglib/asfpicture.h>
#include <taglib/asfproperties.h>
#include <taglib/wavfile.h>
#include <taglib/wavproperties.h>
#include <taglib/infotag.h>
#include <taglib/aifffile.h>
#include <taglib/aiffproperties.h>
#include <taglib/apefile.h>
#include <taglib/apetag.h>
#include <taglib/apeproperties.h>
#include <taglib/wavpackfile.h>
#include <taglib/wavpackproperties.h>
#include <taglib/mpcfile.h>
#include <taglib/trueaudiofile.h>
#include <taglib/trueaudioproperties.h>
#include <taglib/id3v1tag.h>
#include <taglib/id3v1genres.h>
#include <taglib/id3v2tag.h>
#include <taglib/id3v2header.h>
#include <taglib/textidentificationframe.h>
#include <taglib/commentsframe.h>
#include <taglib/unsynchronizedlyricsframe.h>
#include <taglib/attachedpictureframe.h>

using namespace TagLib;

namespace {

// A file stream that hides the file's name, so that TagLib picks the type from the content
// alone and not from the extension.
class ContentStream : public IOStream {
public:
    explicit ContentStream(const char *path) : fs(path) {}
    FileName name() const override { return ""; }
    ByteVector readBlock(unsigned long length) override { return fs.readBlock(length); }
    void writeBlock(const ByteVector &data) override { fs.writeBlock(data); }
    void insert(const ByteVector &data, unsigned long start, unsigned long replace) override { fs.insert(data, start, replace); }
    void removeBlock(unsigned long start, unsigned long length) override { fs.removeBlock(start, length); }
    bool readOnly() const override { return fs.readOnly(); }
    bool isOpen() const override { return fs.isOpen(); }
    void seek(long offset, Position p) override { fs.seek(offset, p); }
    void clear() override { fs.clear(); }
    long tell() const override { return fs.tell(); }
    long length() override { return fs.length(); }
    void truncate(long length) override { fs.truncate(length); }

private:
    FileStream fs;
};

// One open file.
struct Handle {
    IOStream *stream = nullptr;  // only when TagLib reads the type from the content
    FileRef *ref = nullptr;
    std::string path;

    File *file() const { return ref ? ref->file() : nullptr; }

    ~Handle() {
        delete ref;      // the file goes before the stream it reads
        delete stream;
    }
};

enum Kind { ID3V2, ID3V1, APE_TAG, XIPH, MP4_TAG, ASF_TAG, INFO, OTHER };

struct TagEntry {
    Tag *tag;
    Kind kind;
};

// ---- JNI helpers ----

jfieldID handleField(JNIEnv *env, jobject self) {
    jclass cls = env->GetObjectClass(self);
    jfieldID id = env->GetFieldID(cls, "duration", "J");
    env->DeleteLocalRef(cls);
    return id;
}

// A missing field leaves Java's NoSuchFieldError pending and the object without state.
Handle *getHandle(JNIEnv *env, jobject self) {
    jfieldID id = handleField(env, self);
    return id ? reinterpret_cast<Handle *>(env->GetLongField(self, id)) : nullptr;
}

void setHandle(JNIEnv *env, jobject self, Handle *h) {
    jfieldID id = handleField(env, self);
    if (id) env->SetLongField(self, id, reinterpret_cast<jlong>(h));
    else delete h;
}

void freeHandle(JNIEnv *env, jobject self) {
    delete getHandle(env, self);
    setHandle(env, self, nullptr);
}

// Java strings go through UTF-16, so characters outside the BMP survive both ways.
String fromJava(JNIEnv *env, jstring s) {
    if (!s) return String();
    jsize n = env->GetStringLength(s);
    const jchar *c = env->GetStringChars(s, nullptr);
    ByteVector v;
    v.resize(n * 2);
    for (jsize i = 0; i < n; ++i) {
        v[2 * i] = char(c[i] >> 8);
        v[2 * i + 1] = char(c[i] & 0xff);
    }
    env->ReleaseStringChars(s, c);
    return String(v, String::UTF16BE);
}

jstring toJava(JNIEnv *env, const String &s) {
    ByteVector v = s.data(String::UTF16BE);
    std::vector<jchar> c(v.size() / 2);
    for (size_t i = 0; i < c.size(); ++i)
        c[i] = jchar((static_cast<unsigned char>(v[2 * i]) << 8) | static_cast<unsigned char>(v[2 * i + 1]));
    return env->NewString(c.data(), jsize(c.size()));
}

jbyteArray toJava(JNIEnv *env, const ByteVector &v) {
    jbyteArray a = env->NewByteArray(jsize(v.size()));
    if (a && v.size()) env->SetByteArrayRegion(a, 0, jsize(v.size()), reinterpret_cast<const jbyte *>(v.data()));
    return a;
}

std::string baseName(const std::string &path) {
    size_t slash = path.rfind('/');
    return slash == std::string::npos ? path : path.substr(slash + 1);
}

std::string extensionOf(const std::string &path) {
    std::string name = baseName(path);
    size_t dot = name.rfind('.');
    if (dot == std::string::npos || dot == 0) return "";
    std::string ext = name.substr(dot + 1);
    for (char &ch : ext) ch = char(tolower(static_cast<unsigned char>(ch)));
    return ext;
}

// A detail goes into a comma separated reply, so it carries no comma.
std::string noCommas(std::string s) {
    for (char &ch : s) if (ch == ',') ch = ' ';
    return s;
}

// ---- file types ----

// Looks for a child box named name between start and end of an MP4 file; returns its payload.
bool findBox(File *f, long long start, long long end, const char *name, long long *bodyStart, long long *bodyEnd) {
    while (start + 8 <= end) {
        f->seek(start);
        ByteVector head = f->readBlock(8);
        if (head.size() < 8) return false;
        long long size = head.toUInt(0U, true), header = 8;
        if (size == 1) {
            ByteVector big = f->readBlock(8);
            if (big.size() < 8) return false;
            size = big.toLongLong(true);
            header = 16;
        } else if (size == 0) {
            size = end - start;
        }
        if (size < header) return false;
        if (head.mid(4, 4) == ByteVector(name)) {
            *bodyStart = start + header;
            *bodyEnd = start + size < end ? start + size : end;
            return true;
        }
        start += size;
    }
    return false;
}

// An MP4 whose moov holds a track with a video handler ("vide").
bool isVideo(Handle *h) {
    MP4::File *mp4 = dynamic_cast<MP4::File *>(h->file());
    if (!mp4) return false;
    long long moovStart, moovEnd, trakStart, trakEnd, s, e;
    if (!findBox(mp4, 0, mp4->length(), "moov", &moovStart, &moovEnd)) return false;
    for (long long from = moovStart; findBox(mp4, from, moovEnd, "trak", &trakStart, &trakEnd); from = trakEnd) {
        long long mdiaStart, mdiaEnd;
        if (!findBox(mp4, trakStart, trakEnd, "mdia", &mdiaStart, &mdiaEnd)) continue;
        if (!findBox(mp4, mdiaStart, mdiaEnd, "hdlr", &s, &e)) continue;
        // hdlr payload: version/flags, pre_defined, then the handler type
        mp4->seek(s + 8);
        if (mp4->readBlock(4) == ByteVector("vide")) return true;
    }
    return false;
}

bool oneOf(const std::string &ext, std::initializer_list<const char *> names) {
    for (const char *n : names) if (ext == n) return true;
    return false;
}

// Bare lowercase extension of the detected type (a Constant.audioFormats key where one fits).
std::string typeExtension(Handle *h) {
    File *f = h->file();
    std::string ext = extensionOf(h->path);
    if (dynamic_cast<MPEG::File *>(f)) return "mp3";
    if (dynamic_cast<FLAC::File *>(f)) return "flac";
    if (dynamic_cast<Ogg::Opus::File *>(f)) return "opus";
    if (dynamic_cast<Ogg::File *>(f)) return "ogg";
    if (dynamic_cast<MP4::File *>(f)) return oneOf(ext, {"m4a", "mp4"}) ? ext : (isVideo(h) ? "mp4" : "m4a");
    if (dynamic_cast<RIFF::AIFF::File *>(f)) return oneOf(ext, {"aiff", "aif", "aifc", "afc"}) ? ext : "aiff";
    if (dynamic_cast<RIFF::WAV::File *>(f)) return "wav";
    if (dynamic_cast<APE::File *>(f)) return "ape";
    if (dynamic_cast<WavPack::File *>(f)) return "wv";
    if (dynamic_cast<TrueAudio::File *>(f)) return "tta";
    if (dynamic_cast<MPC::File *>(f)) return "mpc";
    if (dynamic_cast<ASF::File *>(f)) return "wma";
    return ext;
}

// Name of a format for messages, e.g. "MP3".
std::string typeName(Handle *h) {
    std::string ext = typeExtension(h);
    for (char &ch : ext) ch = char(toupper(static_cast<unsigned char>(ch)));
    return ext.empty() ? "audio" : ext;
}

// ---- tags ----

// The tags of the file, in the order they are read (the first one holding a field wins).
std::vector<TagEntry> tagsOf(Handle *h) {
    std::vector<TagEntry> list;
    File *f = h->file();
    if (MPEG::File *m = dynamic_cast<MPEG::File *>(f)) {
        if (m->hasID3v2Tag()) list.push_back({m->ID3v2Tag(), ID3V2});
        if (m->hasAPETag()) list.push_back({m->APETag(), APE_TAG});
        if (m->hasID3v1Tag()) list.push_back({m->ID3v1Tag(), ID3V1});
    } else if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f)) {
        if (fl->hasXiphComment()) list.push_back({fl->xiphComment(), XIPH});
        if (fl->hasID3v2Tag()) list.push_back({fl->ID3v2Tag(), ID3V2});
        if (fl->hasID3v1Tag()) list.push_back({fl->ID3v1Tag(), ID3V1});
    } else if (Ogg::File *o = dynamic_cast<Ogg::File *>(f)) {
        if (Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(o->tag())) list.push_back({x, XIPH});
    } else if (MP4::File *m4 = dynamic_cast<MP4::File *>(f)) {
        if (m4->tag()) list.push_back({m4->tag(), MP4_TAG});
    } else if (ASF::File *a = dynamic_cast<ASF::File *>(f)) {
        if (a->tag()) list.push_back({a->tag(), ASF_TAG});
    } else if (RIFF::WAV::File *w = dynamic_cast<RIFF::WAV::File *>(f)) {
        if (w->hasID3v2Tag()) list.push_back({w->ID3v2Tag(), ID3V2});
        if (w->hasInfoTag()) list.push_back({w->InfoTag(), INFO});
    } else if (RIFF::AIFF::File *ai = dynamic_cast<RIFF::AIFF::File *>(f)) {
        if (ai->hasID3v2Tag()) list.push_back({ai->tag(), ID3V2});
    } else if (TrueAudio::File *t = dynamic_cast<TrueAudio::File *>(f)) {
        if (t->hasID3v2Tag()) list.push_back({t->ID3v2Tag(), ID3V2});
        if (t->hasID3v1Tag()) list.push_back({t->ID3v1Tag(), ID3V1});
    } else if (APE::File *ap = dynamic_cast<APE::File *>(f)) {
        if (ap->hasAPETag()) list.push_back({ap->APETag(), APE_TAG});
        if (ap->hasID3v1Tag()) list.push_back({ap->ID3v1Tag(), ID3V1});
    } else if (WavPack::File *wv = dynamic_cast<WavPack::File *>(f)) {
        if (wv->hasAPETag()) list.push_back({wv->APETag(), APE_TAG});
        if (wv->hasID3v1Tag()) list.push_back({wv->ID3v1Tag(), ID3V1});
    } else if (MPC::File *mpc = dynamic_cast<MPC::File *>(f)) {
        if (mpc->hasAPETag()) list.push_back({mpc->APETag(), APE_TAG});
        if (mpc->hasID3v1Tag()) list.push_back({mpc->ID3v1Tag(), ID3V1});
    } else if (f && f->tag()) {
        list.push_back({f->tag(), OTHER});
    }
    return list;
}

// Tag::properties() is not virtual in TagLib 1.x: call the concrete class.
PropertyMap propsOf(const TagEntry &e) {
    switch (e.kind) {
    case ID3V2: return static_cast<ID3v2::Tag *>(e.tag)->properties();
    case ID3V1: return static_cast<ID3v1::Tag *>(e.tag)->properties();
    case APE_TAG: return static_cast<APE::Tag *>(e.tag)->properties();
    case XIPH: return static_cast<Ogg::XiphComment *>(e.tag)->properties();
    case MP4_TAG: return static_cast<MP4::Tag *>(e.tag)->properties();
    case ASF_TAG: return static_cast<ASF::Tag *>(e.tag)->properties();
    case INFO: return static_cast<RIFF::Info::Tag *>(e.tag)->properties();
    default: return e.tag->properties();
    }
}

void setPropsOf(const TagEntry &e, const PropertyMap &p) {
    switch (e.kind) {
    case ID3V2: static_cast<ID3v2::Tag *>(e.tag)->setProperties(p); break;
    case ID3V1: static_cast<ID3v1::Tag *>(e.tag)->setProperties(p); break;
    case APE_TAG: static_cast<APE::Tag *>(e.tag)->setProperties(p); break;
    case XIPH: static_cast<Ogg::XiphComment *>(e.tag)->setProperties(p); break;
    case MP4_TAG: static_cast<MP4::Tag *>(e.tag)->setProperties(p); break;
    case ASF_TAG: static_cast<ASF::Tag *>(e.tag)->setProperties(p); break;
    case INFO: static_cast<RIFF::Info::Tag *>(e.tag)->setProperties(p); break;
    default: e.tag->setProperties(p); break;
    }
}

String kindName(const TagEntry &e) {
    switch (e.kind) {
    case ID3V2: return "ID3v2." + String::number(static_cast<ID3v2::Tag *>(e.tag)->header()->majorVersion());
    case ID3V1: return "ID3v1";
    case APE_TAG: return "APE";
    case XIPH: return "Vorbis Comment";
    case MP4_TAG: return "MP4";
    case ASF_TAG: return "ASF";
    case INFO: return "RIFF INFO";
    default: return "Tag";
    }
}

// The Java ids and their property keys.
const char *keyOf(const std::string &id) {
    static const char *const map[][2] = {
        {"title", "TITLE"}, {"artist", "ARTIST"}, {"album", "ALBUM"}, {"albumartist", "ALBUMARTIST"},
        {"genre", "GENRE"}, {"composer", "COMPOSER"}, {"year", "DATE"}, {"trackstr", "TRACKNUMBER"},
        {"discstr", "DISCNUMBER"}, {"track", "TRACKNUMBER"}, {"disc", "DISCNUMBER"}, {"comment", "COMMENT"},
        {"lyricist", "LYRICIST"}, {"lyrics", "LYRICS"}};
    for (auto &m : map) if (id == m[0]) return m[1];
    return nullptr;
}

// First tag that holds a non-empty value under key; -1 if none.
int tagHolding(const std::vector<TagEntry> &tags, const String &key, StringList *values) {
    for (size_t i = 0; i < tags.size(); ++i) {
        PropertyMap p = propsOf(tags[i]);
        PropertyMap::ConstIterator it = p.find(key);
        if (it != p.end() && !it->second.isEmpty() && !it->second.toString("").isEmpty()) {
            if (values) *values = it->second;
            return int(i);
        }
    }
    return -1;
}

// "17" or "(17)" become the ID3v1 genre name.
String genreName(const String &value) {
    std::string s = value.stripWhiteSpace().to8Bit(true);
    if (s.size() > 2 && s.front() == '(' && s.back() == ')') s = s.substr(1, s.size() - 2);
    if (s.empty() || s.size() > 3 || s.find_first_not_of("0123456789") != std::string::npos) return value;
    String name = ID3v1::genre(std::stoi(s));
    return name.isEmpty() ? value : name;
}

std::string leadingNumber(const String &value) {
    std::string s = value.stripWhiteSpace().to8Bit(true);
    size_t n = 0;
    while (n < s.size() && n < 9 && isdigit(static_cast<unsigned char>(s[n]))) ++n;
    return n ? std::to_string(std::stoi(s.substr(0, n))) : "0";
}

String textOf(Handle *h, const std::string &id) {
    std::vector<TagEntry> tags = tagsOf(h);
    bool mp4 = !tags.empty() && tags[0].kind == MP4_TAG;
    if (id == "otherLyrics") {
        // lyrics kept under other keys: described USLT frames, UNSYNCEDLYRICS, ...
        StringList found;
        for (const TagEntry &e : tags) {
            PropertyMap p = propsOf(e);
            for (PropertyMap::ConstIterator it = p.begin(); it != p.end(); ++it)
                if (it->first != "LYRICS" && it->first.find("LYRICS") != -1 && !it->second.isEmpty())
                    found.append(it->second.toString("\n"));
        }
        return found.toString("\n\n");
    }
    const char *key = keyOf(id);
    if (!key) return String();
    StringList values;
    if (tagHolding(tags, key, &values) < 0) return (id == "track" || id == "disc") ? "0" : "";
    if (id == "track" || id == "disc") return String(leadingNumber(values.front()));
    if (id == "genre")
        for (StringList::Iterator it = values.begin(); it != values.end(); ++it) *it = genreName(*it);
    return values.toString(mp4 ? "; " : " ");
}

const char *encodingName(String::Type t) {
    switch (t) {
    case String::Latin1: return "Latin1";
    case String::UTF16: return "UTF16";
    case String::UTF16BE: return "UTF16BE";
    case String::UTF8: return "UTF8";
    case String::UTF16LE: return "UTF16LE";
    }
    return "";
}

// ID3v2 frames behind the d() ids (TagLib reads a v2.3 TYER as TDRC).
const char *frameOf(const std::string &id) {
    static const char *const map[][2] = {
        {"title", "TIT2"}, {"artist", "TPE1"}, {"album", "TALB"}, {"albumartist", "TPE2"}, {"genre", "TCON"},
        {"year", "TDRC"}, {"composer", "TCOM"}, {"comment", "COMM"}, {"lyricist", "TEXT"}, {"lyrics", "USLT"}};
    for (auto &m : map) if (id == m[0]) return m[1];
    return nullptr;
}

// The frame TagLib maps to the plain COMMENT / LYRICS property: no description, or the key itself.
bool isMain(const String &description, const char *key) {
    return description.isEmpty() || description.upper() == key;
}

// [tag type, stored encoding, raw bytes of each value...], or empty when there is no value.
std::vector<ByteVector> rawOf(Handle *h, const std::string &id) {
    std::vector<ByteVector> out;
    const char *key = keyOf(id);
    if (!key) return out;
    std::vector<TagEntry> tags = tagsOf(h);
    StringList values;
    int i = tagHolding(tags, key, &values);
    if (i < 0) return out;
    const TagEntry &e = tags[i];
    switch (e.kind) {
    case ID3V2: {
        const char *fid = frameOf(id);
        if (!fid) break;
        const ID3v2::FrameList &frames = static_cast<ID3v2::Tag *>(e.tag)->frameListMap()[fid];
        for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
            String::Type enc;
            StringList texts;
            if (ID3v2::CommentsFrame *c = dynamic_cast<ID3v2::CommentsFrame *>(*it)) {
                if (!isMain(c->description(), "COMMENT")) continue;
                enc = c->textEncoding();
                texts.append(c->text());
            } else if (ID3v2::UnsynchronizedLyricsFrame *u = dynamic_cast<ID3v2::UnsynchronizedLyricsFrame *>(*it)) {
                if (!isMain(u->description(), "LYRICS")) continue;
                enc = u->textEncoding();
                texts.append(u->text());
            } else if (ID3v2::TextIdentificationFrame *t = dynamic_cast<ID3v2::TextIdentificationFrame *>(*it)) {
                enc = t->textEncoding();
                texts = t->fieldList();
            } else continue;
            out.push_back(ByteVector("ID3v2"));
            out.push_back(ByteVector(encodingName(enc)));
            for (StringList::ConstIterator v = texts.begin(); v != texts.end(); ++v) out.push_back(v->data(enc));
            return out;
        }
        break;
    }
    default:
        break;
    }
    String::Type enc = (e.kind == ID3V1 || e.kind == INFO) ? String::Latin1
                       : e.kind == ASF_TAG ? String::UTF16LE : String::UTF8;
    out.push_back(ByteVector(e.kind == MP4_TAG ? "MP4" : e.kind == ID3V2 ? "ID3v2" : kindName(e).to8Bit(true).c_str()));
    out.push_back(ByteVector(encodingName(enc)));
    for (StringList::ConstIterator v = values.begin(); v != values.end(); ++v) out.push_back(v->data(enc));
    return out;
}

// ---- pictures ----

ByteVector id3v2Picture(ID3v2::Tag *tag) {
    if (!tag) return ByteVector();
    const ID3v2::FrameList &frames = tag->frameListMap()["APIC"];
    ID3v2::AttachedPictureFrame *chosen = nullptr;
    for (ID3v2::FrameList::ConstIterator it = frames.begin(); it != frames.end(); ++it) {
        ID3v2::AttachedPictureFrame *p = dynamic_cast<ID3v2::AttachedPictureFrame *>(*it);
        if (!p) continue;
        if (!chosen || p->type() == ID3v2::AttachedPictureFrame::FrontCover) chosen = p;
        if (p->type() == ID3v2::AttachedPictureFrame::FrontCover) break;
    }
    return chosen ? chosen->picture() : ByteVector();
}

ByteVector flacPicture(const List<FLAC::Picture *> &list) {
    FLAC::Picture *chosen = nullptr;
    for (List<FLAC::Picture *>::ConstIterator it = list.begin(); it != list.end(); ++it) {
        if (!chosen || (*it)->type() == FLAC::Picture::FrontCover) chosen = *it;
        if ((*it)->type() == FLAC::Picture::FrontCover) break;
    }
    return chosen ? chosen->data() : ByteVector();
}

ByteVector apePicture(APE::Tag *tag) {
    if (!tag) return ByteVector();
    const APE::ItemListMap &items = tag->itemListMap();
    APE::ItemListMap::ConstIterator it = items.find("COVER ART (FRONT)");
    if (it == items.end()) return ByteVector();
    ByteVector data = it->second.binaryData();
    int nul = data.find(ByteVector(1, '\0'));  // the item starts with a file name
    return nul < 0 ? ByteVector() : data.mid(nul + 1);
}

ByteVector pictureOf(Handle *h) {
    File *f = h->file();
    if (MPEG::File *m = dynamic_cast<MPEG::File *>(f)) {
        ByteVector v = m->hasID3v2Tag() ? id3v2Picture(m->ID3v2Tag()) : ByteVector();
        return v.isEmpty() && m->hasAPETag() ? apePicture(m->APETag()) : v;
    }
    if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f)) {
        ByteVector v = flacPicture(fl->pictureList());
        if (v.isEmpty() && fl->hasXiphComment()) v = flacPicture(fl->xiphComment()->pictureList());
        return v.isEmpty() && fl->hasID3v2Tag() ? id3v2Picture(fl->ID3v2Tag()) : v;
    }
    if (Ogg::File *o = dynamic_cast<Ogg::File *>(f)) {
        Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(o->tag());
        return x ? flacPicture(x->pictureList()) : ByteVector();
    }
    if (MP4::File *m4 = dynamic_cast<MP4::File *>(f)) {
        if (!m4->tag() || !m4->tag()->contains("covr")) return ByteVector();
        MP4::CoverArtList covers = m4->tag()->item("covr").toCoverArtList();
        return covers.isEmpty() ? ByteVector() : covers.front().data();
    }
    if (ASF::File *a = dynamic_cast<ASF::File *>(f)) {
        if (!a->tag() || !a->tag()->contains("WM/Picture")) return ByteVector();
        ASF::AttributeList list = a->tag()->attribute("WM/Picture");
        return list.isEmpty() ? ByteVector() : list.front().toPicture().picture();
    }
    if (RIFF::WAV::File *w = dynamic_cast<RIFF::WAV::File *>(f)) return w->hasID3v2Tag() ? id3v2Picture(w->ID3v2Tag()) : ByteVector();
    if (RIFF::AIFF::File *ai = dynamic_cast<RIFF::AIFF::File *>(f)) return ai->hasID3v2Tag() ? id3v2Picture(ai->tag()) : ByteVector();
    if (TrueAudio::File *t = dynamic_cast<TrueAudio::File *>(f)) return t->hasID3v2Tag() ? id3v2Picture(t->ID3v2Tag()) : ByteVector();
    if (APE::File *ap = dynamic_cast<APE::File *>(f)) return ap->hasAPETag() ? apePicture(ap->APETag()) : ByteVector();
    if (WavPack::File *wv = dynamic_cast<WavPack::File *>(f)) return wv->hasAPETag() ? apePicture(wv->APETag()) : ByteVector();
    if (MPC::File *mpc = dynamic_cast<MPC::File *>(f)) return mpc->hasAPETag() ? apePicture(mpc->APETag()) : ByteVector();
    return ByteVector();
}

// Replaces the pictures of a tag with data, or removes them when data is empty.
void setId3v2Picture(ID3v2::Tag *tag, const ByteVector &data, const String &mime) {
    tag->removeFrames("APIC");
    if (data.isEmpty()) return;
    ID3v2::AttachedPictureFrame *p = new ID3v2::AttachedPictureFrame;
    p->setMimeType(mime);
    p->setType(ID3v2::AttachedPictureFrame::FrontCover);
    p->setPicture(data);
    tag->addFrame(p);
}

FLAC::Picture *newFlacPicture(const ByteVector &data, const String &mime, int w, int h) {
    FLAC::Picture *p = new FLAC::Picture;
    p->setType(FLAC::Picture::FrontCover);
    p->setMimeType(mime);
    p->setWidth(w);
    p->setHeight(h);
    p->setColorDepth(24);
    p->setData(data);
    return p;
}

void setApePicture(APE::Tag *tag, const ByteVector &data, const String &mime) {
    tag->removeItem("COVER ART (FRONT)");
    if (data.isEmpty()) return;
    ByteVector item(mime == "image/png" ? "cover.png" : "cover.jpg");
    item.append(char(0));
    item.append(data);
    tag->setData("COVER ART (FRONT)", item);
}

bool setPicture(Handle *h, const ByteVector &data, const String &mime, int w, int hgt) {
    File *f = h->file();
    if (MPEG::File *m = dynamic_cast<MPEG::File *>(f)) {
        setId3v2Picture(m->ID3v2Tag(true), data, mime);
        if (m->hasAPETag()) m->APETag()->removeItem("COVER ART (FRONT)");
    } else if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f)) {
        fl->removePictures();
        if (fl->hasXiphComment()) fl->xiphComment()->removeAllPictures();
        if (!data.isEmpty()) fl->addPicture(newFlacPicture(data, mime, w, hgt));
    } else if (Ogg::File *o = dynamic_cast<Ogg::File *>(f)) {
        Ogg::XiphComment *x = dynamic_cast<Ogg::XiphComment *>(o->tag());
        if (!x) return false;
        x->removeAllPictures();
        if (!data.isEmpty()) x->addPicture(newFlacPicture(data, mime, w, hgt));
    } else if (MP4::File *m4 = dynamic_cast<MP4::File *>(f)) {
        m4->tag()->removeItem("covr");
        if (!data.isEmpty()) {
            MP4::CoverArt::Format fmt = mime == "image/png" ? MP4::CoverArt::PNG
                                        : mime == "image/bmp" ? MP4::CoverArt::BMP
                                        : mime == "image/gif" ? MP4::CoverArt::GIF : MP4::CoverArt::JPEG;
            MP4::CoverArtList covers;
            covers.append(MP4::CoverArt(fmt, data));
            m4->tag()->setItem("covr", covers);
        }
    } else if (ASF::File *a = dynamic_cast<ASF::File *>(f)) {
        a->tag()->removeItem("WM/Picture");
        if (!data.isEmpty()) {
            ASF::Picture p;
            p.setMimeType(mime);
            p.setType(ASF::Picture::FrontCover);
            p.setPicture(data);
            a->tag()->setAttribute("WM/Picture", ASF::Attribute(p));
        }
    } else if (RIFF::WAV::File *wa = dynamic_cast<RIFF::WAV::File *>(f)) {
        setId3v2Picture(wa->ID3v2Tag(), data, mime);
    } else if (RIFF::AIFF::File *ai = dynamic_cast<RIFF::AIFF::File *>(f)) {
        setId3v2Picture(ai->tag(), data, mime);
    } else if (TrueAudio::File *t = dynamic_cast<TrueAudio::File *>(f)) {
        setId3v2Picture(t->ID3v2Tag(true), data, mime);
    } else if (APE::File *ap = dynamic_cast<APE::File *>(f)) {
        setApePicture(ap->APETag(true), data, mime);
    } else if (WavPack::File *wv = dynamic_cast<WavPack::File *>(f)) {
        setApePicture(wv->APETag(true), data, mime);
    } else if (MPC::File *mpc = dynamic_cast<MPC::File *>(f)) {
        setApePicture(mpc->APETag(true), data, mime);
    } else {
        return false;
    }
    return true;
}

// ---- open ----

// A file TagLib parsed whole, with audio in it.
bool usable(Handle *h) {
    return h->file() && h->file()->isValid() && h->ref->audioProperties()
           && h->ref->audioProperties()->sampleRate() > 0;
}

// Opens path into a new handle; on failure returns null and fills code/detail.
Handle *openFile(const std::string &path, bool detectByContent, int *code, std::string *detail) {
    struct stat st;
    if (stat(path.c_str(), &st) != 0) {
        *code = 0;
        *detail = baseName(path);
        return nullptr;
    }
    if (!S_ISREG(st.st_mode) || access(path.c_str(), R_OK) != 0) {
        *code = 1;
        *detail = baseName(path);
        return nullptr;
    }
    if (st.st_size == 0) {
        *code = 2;
        *detail = baseName(path);
        return nullptr;
    }
    Handle *h = new Handle;
    h->path = path;
    if (!detectByContent) {
        h->ref = new FileRef(path.c_str());
        if (usable(h)) return h;
        delete h->ref;
    }
    // no extension, or the content is not what the extension says: TagLib picks the type
    // from the content
    h->stream = new ContentStream(path.c_str());
    h->ref = new FileRef(h->stream);
    if (usable(h)) return h;
    std::string ext = extensionOf(path);
    StringList known = FileRef::defaultFileExtensions();
    if (!ext.empty() && known.contains(String(ext, String::UTF8))) {
        *code = 4;
        *detail = String(ext, String::UTF8).upper().to8Bit(true);
    } else if (h->file()) {
        *code = 4;
        *detail = typeName(h);
    } else {
        *code = 3;
        *detail = ext.empty() ? "unknown" : ext;
    }
    delete h;
    return nullptr;
}

bool isJpegOrPng(const ByteVector &v) {
    return v.startsWith(ByteVector("\xFF\xD8\xFF", 3)) || v.startsWith(ByteVector("\x89PNG", 4));
}

}  // namespace

// ---- natives ----

#define NATIVE(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_pelreren_musictageditor_Object_MusicTag_##name

NATIVE(jboolean, a)(JNIEnv *env, jobject self, jstring path) {
    freeHandle(env, self);
    if (!path) return JNI_FALSE;
    int code;
    std::string detail;
    Handle *h = openFile(fromJava(env, path).to8Bit(true), false, &code, &detail);
    setHandle(env, self, h);
    return h ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jstring, aa)(JNIEnv *env, jobject self, jstring path, jboolean byContent) {
    freeHandle(env, self);
    int code = 0;
    std::string detail;
    Handle *h = path ? openFile(fromJava(env, path).to8Bit(true), byContent, &code, &detail) : nullptr;
    setHandle(env, self, h);
    if (h) return env->NewStringUTF("true");
    return toJava(env, String("false," + std::to_string(code) + "," + noCommas(detail), String::UTF8));
}

NATIVE(void, b)(JNIEnv *env, jobject self) {
    freeHandle(env, self);
}

NATIVE(jstring, c)(JNIEnv *env, jclass, jint genre) {
    return toJava(env, ID3v1::genre(genre));
}

NATIVE(jstring, e)(JNIEnv *env, jobject self, jstring id) {
    Handle *h = getHandle(env, self);
    if (!h || !id) return env->NewStringUTF("");
    return toJava(env, textOf(h, fromJava(env, id).to8Bit(true)));
}

NATIVE(jobjectArray, d)(JNIEnv *env, jobject self, jstring id) {
    Handle *h = getHandle(env, self);
    if (!h || !id) return nullptr;
    std::vector<ByteVector> raw = rawOf(h, fromJava(env, id).to8Bit(true));
    if (raw.empty()) return nullptr;
    jclass bytes = env->FindClass("[B");
    jobjectArray out = env->NewObjectArray(jsize(raw.size()), bytes, nullptr);
    for (size_t i = 0; i < raw.size(); ++i) {
        jbyteArray a = toJava(env, raw[i]);
        env->SetObjectArrayElement(out, jsize(i), a);
        env->DeleteLocalRef(a);
    }
    env->DeleteLocalRef(bytes);
    return out;
}

NATIVE(jstring, f)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    if (!h) return env->NewStringUTF("");
    StringList names;
    for (const TagEntry &e : tagsOf(h)) names.append(kindName(e));
    return toJava(env, names.toString(", "));
}

NATIVE(jbyteArray, g)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    if (!h) return nullptr;
    ByteVector v = pictureOf(h);
    return v.isEmpty() ? nullptr : toJava(env, v);
}

NATIVE(jint, h)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return h ? h->ref->audioProperties()->bitrate() : 0;
}

NATIVE(jint, i)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return h ? h->ref->audioProperties()->sampleRate() : 0;
}

NATIVE(jint, j)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return h ? h->ref->audioProperties()->channels() : 0;
}

// bits per sample; 0 for lossy formats, which have none
NATIVE(jint, k)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    if (!h) return 0;
    AudioProperties *p = h->ref->audioProperties();
    if (auto *x = dynamic_cast<FLAC::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<MP4::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<RIFF::WAV::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<RIFF::AIFF::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<APE::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<WavPack::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<TrueAudio::Properties *>(p)) return x->bitsPerSample();
    if (auto *x = dynamic_cast<ASF::Properties *>(p)) return x->bitsPerSample();
    return 0;
}

// duration in milliseconds
NATIVE(jint, l)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return h ? h->ref->audioProperties()->lengthInMilliseconds() : 0;
}

NATIVE(jboolean, m)(JNIEnv *env, jobject self, jobjectArray fields, jint version, jboolean /*cacheCopy*/,
                    jboolean updateArt, jbyteArray pic, jstring mime, jint w, jint hgt) {
    Handle *h = getHandle(env, self);
    if (!h || !fields) return JNI_FALSE;
    static const char *const keys[] = {"TITLE", "ARTIST", "ALBUM", "DATE", "TRACKNUMBER", "DISCNUMBER",
                                       "GENRE", "ALBUMARTIST", "COMPOSER", "COMMENT", "LYRICIST", "LYRICS"};
    // null leaves a field as it is, "" clears it
    std::vector<std::pair<String, const String *>> changes;
    std::vector<String> values(12);
    jsize n = env->GetArrayLength(fields);
    for (jsize i = 0; i < n && i < 12; ++i) {
        jstring s = static_cast<jstring>(env->GetObjectArrayElement(fields, i));
        if (!s) continue;
        values[i] = fromJava(env, s);
        env->DeleteLocalRef(s);
        changes.push_back({keys[i], &values[i]});
    }
    auto apply = [&](PropertyMap p) {
        for (auto &c : changes) {
            if (c.second->isEmpty()) p.erase(c.first);
            else p.replace(c.first, StringList(*c.second));
        }
        return p;
    };

    File *f = h->file();
    // The main tag of the type is made when the file has none yet, starting from the values of
    // the tags already there; the other tags present are updated as well.
    TagEntry main{nullptr, OTHER};
    if (MPEG::File *mp = dynamic_cast<MPEG::File *>(f)) main = {mp->ID3v2Tag(true), ID3V2};
    else if (FLAC::File *fl = dynamic_cast<FLAC::File *>(f)) main = {fl->xiphComment(true), XIPH};
    else if (TrueAudio::File *t = dynamic_cast<TrueAudio::File *>(f)) main = {t->ID3v2Tag(true), ID3V2};
    else if (APE::File *ap = dynamic_cast<APE::File *>(f)) main = {ap->APETag(true), APE_TAG};
    else if (WavPack::File *wv = dynamic_cast<WavPack::File *>(f)) main = {wv->APETag(true), APE_TAG};
    else if (MPC::File *mpc = dynamic_cast<MPC::File *>(f)) main = {mpc->APETag(true), APE_TAG};
    else if (RIFF::AIFF::File *ai = dynamic_cast<RIFF::AIFF::File *>(f)) main = {ai->tag(), ID3V2};
    else if (RIFF::WAV::File *wa = dynamic_cast<RIFF::WAV::File *>(f)) main = {wa->ID3v2Tag(), ID3V2};
    std::vector<TagEntry> targets = tagsOf(h);
    bool present = false;
    for (const TagEntry &e : targets) present = present || e.tag == main.tag;
    if (main.tag && !present) setPropsOf(main, apply(targets.empty() ? PropertyMap() : propsOf(targets[0])));
    for (const TagEntry &e : targets) setPropsOf(e, apply(propsOf(e)));
    if (!main.tag && targets.empty()) f->setProperties(apply(f->properties()));  // any other type

    if (updateArt) {
        ByteVector data;
        if (pic) {
            jsize len = env->GetArrayLength(pic);
            data.resize(len);
            if (len) env->GetByteArrayRegion(pic, 0, len, reinterpret_cast<jbyte *>(data.data()));
        }
        String type = mime ? fromJava(env, mime) : String();
        if (type.isEmpty()) type = "image/jpeg";
        setPicture(h, data, type, w, hgt);
    }

    ID3v2::Version v = version == 3 ? ID3v2::v3 : ID3v2::v4;
    bool ok;
    if (MPEG::File *mp = dynamic_cast<MPEG::File *>(f))  // no ID3v1 or APE tag is added
        ok = mp->save(MPEG::File::ID3v2 | (mp->hasID3v1Tag() ? MPEG::File::ID3v1 : 0) | (mp->hasAPETag() ? MPEG::File::APE : 0),
                      File::StripNone, v, File::DoNotDuplicate);
    else if (RIFF::WAV::File *wa = dynamic_cast<RIFF::WAV::File *>(f))
        ok = wa->save(RIFF::WAV::File::AllTags, File::StripNone, v);
    else if (RIFF::AIFF::File *ai = dynamic_cast<RIFF::AIFF::File *>(f))
        ok = ai->save(v);
    else
        ok = f->save();
    return ok ? JNI_TRUE : JNI_FALSE;
}

// true when the embedded picture is neither JPEG nor PNG, so a save has to re-encode it
NATIVE(jboolean, n)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    if (!h) return JNI_FALSE;
    ByteVector v = pictureOf(h);
    return !v.isEmpty() && !isJpegOrPng(v) ? JNI_TRUE : JNI_FALSE;
}

// is a video (an MP4 with a video track)
NATIVE(jboolean, o)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return h && isVideo(h) ? JNI_TRUE : JNI_FALSE;
}

NATIVE(jstring, p)(JNIEnv *env, jobject self) {
    Handle *h = getHandle(env, self);
    return env->NewStringUTF(h ? typeExtension(h).c_str() : "");
}

// MainActivity.a(path): at start-up the app hands over the folder for the native library's logs
// (Util.getNativeCachePath), which Util trims and the error report zips; it is made here.
extern "C" JNIEXPORT void JNICALL Java_com_pelreren_musictageditor_MainActivity_a(JNIEnv* env, jobject, jstring path) {
    if (path == nullptr) return;
    std::error_code ignored;
    std::filesystem::create_directories(fromJava(env, path).to8Bit(true), ignored);
}

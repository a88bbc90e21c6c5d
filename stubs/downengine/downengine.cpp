// Stand-in for the maker's native download engine (libdownengine), which can't be had here.
// Written from the natives that com.selnedor.flashdownloadengine.DownloadEngine declares and
// from how ValtaRelEngineImpl calls them; the downloads themselves are done by libaria2.
// One thread owns the aria2 session and runs it; every JNI call takes the same lock, and a call
// that needs aria2 hands its work to that thread and waits for it.
#include <jni.h>
#include <aria2/aria2.h>
#include <iconv.h>

#include <cctype>
#include <chrono>
#include <condition_variable>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <deque>
#include <filesystem>
#include <fstream>
#include <functional>
#include <map>
#include <mutex>
#include <sstream>
#include <string>
#include <thread>
#include <vector>

namespace fs = std::filesystem;

namespace {

enum TaskType { HTTP, MAGNET, TORRENT, ED2K };

struct FileState {
    int64_t length = 0;
    int64_t completed = 0;
    bool selected = true;
};

struct Task {
    TaskType type = HTTP;
    aria2::A2Gid gid = 0;
    std::string dir, fname, hash, torrent, headers;
    int status = 0;  // 0 waiting, 1 downloading, 2 finished, 3 failed, 4 stopped
    int64_t total = 0, done = 0;
    int speed = 0;
    std::vector<FileState> files;
};

// Never destroyed: the session thread may still use them while the process exits.
std::mutex& lock_ = *new std::mutex;
std::condition_variable& cv_ = *new std::condition_variable;
std::deque<std::function<void()>>& queue_ = *new std::deque<std::function<void()>>;
std::map<int, Task>& tasks_ = *new std::map<int, Task>;
aria2::Session* session_ = nullptr;
bool started_ = false, stopping_ = false, stopped_ = false;
int nextId_ = 1;

// ---- text ----

std::string toUtf8(JNIEnv* env, jstring s) {
    std::string out;
    if (!s) return out;
    const jchar* c = env->GetStringChars(s, nullptr);
    jsize n = env->GetStringLength(s);
    for (jsize i = 0; i < n; ++i) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n) cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) {
            out += char(cp);
        } else if (cp < 0x800) {
            out += char(0xC0 | cp >> 6);
            out += char(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out += char(0xE0 | cp >> 12);
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        } else {
            out += char(0xF0 | cp >> 18);
            out += char(0x80 | (cp >> 12 & 0x3F));
            out += char(0x80 | (cp >> 6 & 0x3F));
            out += char(0x80 | (cp & 0x3F));
        }
    }
    env->ReleaseStringChars(s, c);
    return out;
}

// Decodes UTF-8; returns false where the bytes are not valid UTF-8.
bool utf8ToUtf16(const std::string& s, std::vector<jchar>* out) {
    for (size_t i = 0; i < s.size();) {
        unsigned char b = s[i];
        int len = b < 0x80 ? 1 : (b >> 5) == 6 ? 2 : (b >> 4) == 14 ? 3 : (b >> 3) == 30 ? 4 : 0;
        if (len == 0 || i + len > s.size()) return false;
        uint32_t cp = len == 1 ? b : b & (0x7F >> len);
        for (int k = 1; k < len; ++k) {
            unsigned char c = s[i + k];
            if ((c & 0xC0) != 0x80) return false;
            cp = cp << 6 | (c & 0x3F);
        }
        i += len;
        if (out && cp >= 0x10000) {
            out->push_back(jchar(0xD800 + ((cp - 0x10000) >> 10)));
            out->push_back(jchar(0xDC00 + ((cp - 0x10000) & 0x3FF)));
        } else if (out) {
            out->push_back(jchar(cp));
        }
    }
    return true;
}

jstring toJava(JNIEnv* env, const std::string& s) {
    std::vector<jchar> chars;
    utf8ToUtf16(s, &chars);
    return env->NewString(chars.data(), jsize(chars.size()));
}

// The bytes as UTF-8 text: kept where they are valid UTF-8, else read as GBK.
std::string utf8OrGbk(const std::string& s) {
    if (utf8ToUtf16(s, nullptr)) return s;
    iconv_t cd = iconv_open("UTF-8", "GBK");
    if (cd == (iconv_t)-1) return s;
    std::string out(s.size() * 2 + 4, '\0');
    char* in = const_cast<char*>(s.data());
    size_t inLeft = s.size(), outLeft = out.size();
    char* o = &out[0];
    iconv(cd, &in, &inLeft, &o, &outLeft);
    iconv_close(cd);
    out.resize(out.size() - outLeft);
    return out;
}

std::string jsonString(const std::string& s) {
    std::string out = "\"";
    for (unsigned char c : s) {
        if (c == '"' || c == '\\') {
            out += '\\';
            out += char(c);
        } else if (c < 0x20) {
            char buf[8];
            snprintf(buf, sizeof buf, "\\u%04x", c);
            out += buf;
        } else {
            out += char(c);
        }
    }
    return out + "\"";
}

// Reads the entries of a flat JSON object of strings, such as {"Referer":"http://a/"}.
bool parseJsonObject(const std::string& s, aria2::KeyVals* out) {
    size_t p = s.find_first_not_of(" \t\r\n");
    if (p == std::string::npos || s[p] != '{') return false;
    auto str = [&](std::string* v) {
        p = s.find_first_not_of(" \t\r\n,", p);
        if (p == std::string::npos || s[p] != '"') return false;
        for (++p; p < s.size() && s[p] != '"'; ++p) {
            if (s[p] == '\\' && p + 1 < s.size()) {
                char e = s[++p];
                if (e == 'u' && p + 4 < s.size()) {
                    unsigned cp = std::stoul(s.substr(p + 1, 4), nullptr, 16);
                    p += 4;
                    if (cp < 0x80) *v += char(cp);
                    else if (cp < 0x800) *v += {char(0xC0 | cp >> 6), char(0x80 | (cp & 0x3F))};
                    else *v += {char(0xE0 | cp >> 12), char(0x80 | (cp >> 6 & 0x3F)), char(0x80 | (cp & 0x3F))};
                } else {
                    *v += e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e;
                }
            } else {
                *v += s[p];
            }
        }
        ++p;
        return true;
    };
    ++p;
    for (;;) {
        std::string k, v;
        if (!str(&k)) break;
        p = s.find(':', p);
        if (p == std::string::npos) return false;
        ++p;
        if (!str(&v)) return false;
        out->push_back({k, v});
    }
    return true;
}

// ---- torrent files ----

struct BNode {
    char type = 0;  // i, s, l, d
    int64_t num = 0;
    std::string str;
    std::vector<BNode> list;
    std::vector<std::pair<std::string, BNode>> dict;
    size_t begin = 0, end = 0;

    const BNode* get(const std::string& key) const {
        for (auto& kv : dict)
            if (kv.first == key) return &kv.second;
        return nullptr;
    }
};

bool bdecode(const std::string& b, size_t& p, BNode& n, int depth = 0) {
    if (p >= b.size() || depth > 64) return false;
    n.begin = p;
    char c = b[p];
    if (c == 'i') {
        size_t e = b.find('e', p);
        if (e == std::string::npos) return false;
        n.type = 'i';
        n.num = std::strtoll(b.c_str() + p + 1, nullptr, 10);
        p = e + 1;
    } else if (c == 'l' || c == 'd') {
        n.type = c;
        ++p;
        while (p < b.size() && b[p] != 'e') {
            if (c == 'l') {
                n.list.emplace_back();
                if (!bdecode(b, p, n.list.back(), depth + 1)) return false;
            } else {
                BNode key, value;
                if (!bdecode(b, p, key, depth + 1) || key.type != 's' || !bdecode(b, p, value, depth + 1)) return false;
                n.dict.emplace_back(key.str, std::move(value));
            }
        }
        if (p >= b.size()) return false;
        ++p;
    } else if (c >= '0' && c <= '9') {
        size_t colon = b.find(':', p);
        if (colon == std::string::npos) return false;
        size_t len = std::strtoull(b.c_str() + p, nullptr, 10);
        if (colon + 1 + len > b.size()) return false;
        n.type = 's';
        n.str = b.substr(colon + 1, len);
        p = colon + 1 + len;
    } else {
        return false;
    }
    n.end = p;
    return true;
}

std::string sha1Hex(const std::string& data) {
    uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    std::string m = data;
    uint64_t bits = uint64_t(data.size()) * 8;
    m += char(0x80);
    while (m.size() % 64 != 56) m += char(0);
    for (int i = 7; i >= 0; --i) m += char(bits >> (i * 8));
    auto rol = [](uint32_t x, int n) { return (x << n) | (x >> (32 - n)); };
    for (size_t off = 0; off < m.size(); off += 64) {
        uint32_t w[80];
        for (int i = 0; i < 16; ++i)
            w[i] = uint32_t((unsigned char)m[off + 4 * i]) << 24 | uint32_t((unsigned char)m[off + 4 * i + 1]) << 16 |
                   uint32_t((unsigned char)m[off + 4 * i + 2]) << 8 | uint32_t((unsigned char)m[off + 4 * i + 3]);
        for (int i = 16; i < 80; ++i) w[i] = rol(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
        uint32_t a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
        for (int i = 0; i < 80; ++i) {
            uint32_t f, k;
            if (i < 20) f = (b & c) | (~b & d), k = 0x5A827999;
            else if (i < 40) f = b ^ c ^ d, k = 0x6ED9EBA1;
            else if (i < 60) f = (b & c) | (b & d) | (c & d), k = 0x8F1BBCDC;
            else f = b ^ c ^ d, k = 0xCA62C1D6;
            uint32_t t = rol(a, 5) + f + e + k + w[i];
            e = d, d = c, c = rol(b, 30), b = a, a = t;
        }
        h[0] += a, h[1] += b, h[2] += c, h[3] += d, h[4] += e;
    }
    char out[41];
    for (int i = 0; i < 5; ++i) snprintf(out + i * 8, 9, "%08X", h[i]);
    return out;
}

struct TorrentFile {
    std::string name, subPath;
    int64_t size = 0;
};

struct TorrentMeta {
    std::string hash, name, baseFolder;
    std::vector<TorrentFile> files;
};

const BNode* utf8Key(const BNode& d, const char* key) {
    const BNode* n = d.get(std::string(key) + ".utf-8");
    return n ? n : d.get(key);
}

bool readTorrent(const std::string& path, TorrentMeta* meta) {
    std::ifstream in(path, std::ios::binary);
    if (!in) return false;
    std::stringstream ss;
    ss << in.rdbuf();
    std::string b = ss.str();
    size_t p = 0;
    BNode root;
    if (!bdecode(b, p, root) || root.type != 'd') return false;
    const BNode* info = root.get("info");
    if (!info || info->type != 'd') return false;
    const BNode* name = utf8Key(*info, "name");
    if (!name || name->type != 's') return false;
    meta->hash = sha1Hex(b.substr(info->begin, info->end - info->begin));
    meta->name = utf8OrGbk(name->str);
    const BNode* files = info->get("files");
    if (files && files->type == 'l') {
        meta->baseFolder = meta->name;
        for (auto& f : files->list) {
            const BNode* len = f.get("length");
            const BNode* parts = utf8Key(f, "path");
            if (!len || !parts || parts->type != 'l') return false;
            TorrentFile tf;
            tf.size = len->num;
            for (auto& part : parts->list) {
                tf.name = utf8OrGbk(part.str);
                tf.subPath += (tf.subPath.empty() ? "" : "/") + tf.name;
            }
            meta->files.push_back(tf);
        }
    } else {
        const BNode* len = info->get("length");
        if (!len) return false;
        meta->files.push_back({meta->name, meta->name, len->num});
    }
    return true;
}

// ---- the session thread ----

// Runs f on the session thread after its next poll and returns its result.
template <typename R>
R onEngine(std::function<R()> f) {
    std::unique_lock<std::mutex> lk(lock_);
    if (!session_ || stopping_) return R();
    R result = R();
    bool done = false;
    queue_.push_back([&] {
        result = f();
        done = true;
    });
    cv_.wait(lk, [&] { return done; });
    return result;
}

int toStatus(aria2::DownloadStatus s) {
    switch (s) {
        case aria2::DOWNLOAD_ACTIVE: return 1;
        case aria2::DOWNLOAD_WAITING: return 0;
        case aria2::DOWNLOAD_COMPLETE: return 2;
        case aria2::DOWNLOAD_ERROR: return 3;
        default: return 4;
    }
}

// Called with the lock held, after each poll: copies aria2's progress into the tasks.
void refresh() {
    for (auto& entry : tasks_) {
        Task& t = entry.second;
        if (!t.gid) continue;
        aria2::DownloadHandle* h = aria2::getDownloadHandle(session_, t.gid);
        if (!h) continue;
        t.status = toStatus(h->getStatus());
        t.total = h->getTotalLength();
        t.done = h->getCompletedLength();
        t.speed = h->getDownloadSpeed();
        if (t.type == TORRENT) {
            t.files.clear();
            for (auto& f : h->getFiles()) t.files.push_back({f.length, f.completedLength, f.selected});
        }
        aria2::deleteDownloadHandle(h);
        if (t.type == MAGNET && t.status == 2) {
            // aria2 saves the metadata as <hex hash>.torrent; the task asked for its own name.
            fs::path saved = fs::path(t.dir) / (t.hash + ".torrent"), wanted = fs::path(t.dir) / t.fname;
            std::error_code ec;
            if (saved != wanted && fs::exists(saved, ec)) fs::rename(saved, wanted, ec);
            if (!fs::exists(wanted, ec)) t.status = 1;
        }
    }
}

void runSession(aria2::KeyVals options) {
    aria2::SessionConfig config;
    config.keepRunning = true;
    config.useSignalHandler = false;
    {
        std::lock_guard<std::mutex> lk(lock_);
        session_ = aria2::sessionNew(options, config);
        started_ = true;
        cv_.notify_all();
        if (!session_) return;
    }
    for (;;) {
        aria2::run(session_, aria2::RUN_ONCE);
        std::lock_guard<std::mutex> lk(lock_);
        if (stopping_) {
            // aria2 writes the control files of unfinished downloads, so they resume next time.
            aria2::shutdown(session_, true);
            while (aria2::run(session_, aria2::RUN_ONCE) == 1) {
            }
            aria2::sessionFinal(session_);
            stopped_ = true;
            cv_.notify_all();
            return;
        }
        while (!queue_.empty()) {
            auto f = queue_.front();
            queue_.pop_front();
            f();
        }
        refresh();
        cv_.notify_all();
    }
}

// At exit, before libaria2's globals are destroyed, the session thread leaves aria2 for good.
void leaveSession() {
    std::unique_lock<std::mutex> lk(lock_);
    if (!session_) return;
    stopping_ = true;
    cv_.wait_for(lk, std::chrono::seconds(5), [] { return stopped_; });
}

bool isRunning(aria2::A2Gid gid) {
    aria2::DownloadHandle* h = aria2::getDownloadHandle(session_, gid);
    if (!h) return false;
    aria2::DownloadStatus s = h->getStatus();
    aria2::deleteDownloadHandle(h);
    return s == aria2::DOWNLOAD_ACTIVE || s == aria2::DOWNLOAD_WAITING || s == aria2::DOWNLOAD_PAUSED;
}

// Removes the download and waits until aria2 has let go of it (its control file is then saved).
void removeAndWait(aria2::A2Gid gid) {
    if (!gid) return;
    bool running = onEngine<bool>([&] {
        aria2::removeDownload(session_, gid, true);
        return isRunning(gid);
    });
    for (int i = 0; running && i < 60; ++i) running = onEngine<bool>([&] { return isRunning(gid); });
}

// Request headers: `Name: value` lines; other text (the caller's token) is ignored.
void addHeaderLines(const std::string& text, aria2::KeyVals* options) {
    std::istringstream lines(text);
    std::string line;
    while (std::getline(lines, line)) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        size_t colon = line.find(": ");
        if (colon != std::string::npos && colon > 0 && line.find(' ') > colon) options->push_back({"header", line});
    }
}

aria2::KeyVals torrentOptions(const Task& t, const std::vector<int>& indexs) {
    aria2::KeyVals options = {{"dir", t.dir}};
    std::string select;
    for (int i : indexs) select += (select.empty() ? "" : ",") + std::to_string(i + 1);
    if (!select.empty()) options.push_back({"select-file", select});
    // The data on disk is verified rather than aria2's control file trusted: a file taken out of
    // the choice may have been deleted since, while the control file still counts its pieces.
    TorrentMeta meta;
    std::error_code ec;
    if (readTorrent(t.torrent, &meta)) fs::remove(fs::path(t.dir) / (meta.name + ".aria2"), ec);
    options.push_back({"check-integrity", "true"});
    addHeaderLines(t.headers, &options);
    return options;
}

std::vector<int> toIndexes(JNIEnv* env, jintArray array) {
    std::vector<int> out;
    if (!array) return out;
    jsize n = env->GetArrayLength(array);
    out.resize(n);
    env->GetIntArrayRegion(array, 0, n, out.data());
    return out;
}

// Adds the task with the download that start() begins; returns its id, or -1.
jint addTask(Task task, std::function<int(aria2::A2Gid*)> start) {
    return onEngine<jint>([&]() -> jint {
        if (start && start(&task.gid) != 0) return -1;
        int id = nextId_++;
        tasks_[id] = task;
        return id;
    });
}

std::string infoJson(int status, int64_t downSize, int64_t fileSize, int64_t speed) {
    return "{\"status\":" + std::to_string(status) + ",\"downSize\":" + std::to_string(downSize) +
           ",\"fileSize\":" + std::to_string(fileSize) + ",\"downSpeed\":" + std::to_string(speed) + "}";
}

}  // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_init(JNIEnv*, jclass, jstring, jstring,
                                                                                  jstring, jstring) {
    std::unique_lock<std::mutex> lk(lock_);
    if (started_) return session_ ? 0 : -1;
    aria2::libraryInit();
    aria2::KeyVals options = {{"continue", "true"}, {"seed-time", "0"}, {"follow-torrent", "false"},
                                  {"file-allocation", "none"}};
    if (const char* conf = std::getenv("DOWNENGINE_ARIA2_CONF")) {
        std::ifstream in(conf);
        std::string line;
        while (std::getline(in, line)) {
            size_t eq = line.find('=');
            if (eq != std::string::npos && line[0] != '#') options.push_back({line.substr(0, eq), line.substr(eq + 1)});
        }
    }
    std::thread(runSession, options).detach();
    cv_.wait(lk, [] { return started_; });
    std::atexit(leaveSession);
    return session_ ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_stopTask(JNIEnv*, jclass, jint id) {
    aria2::A2Gid gid = onEngine<aria2::A2Gid>([&]() -> aria2::A2Gid {
        auto it = tasks_.find(id);
        if (it == tasks_.end()) return 0;
        aria2::A2Gid g = it->second.gid;
        tasks_.erase(it);
        return g;
    });
    removeAndWait(gid);
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_deleteUrl(JNIEnv* env, jclass, jstring url) {
    std::lock_guard<std::mutex> lk(lock_);
    std::error_code ec;
    return fs::remove_all(toUtf8(env, url), ec) > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_addHttpTask(
    JNIEnv* env, jclass, jstring url, jstring savePath, jstring fname, jstring cookie, jboolean, jint split,
    jstring headers) {
    Task t;
    t.dir = toUtf8(env, savePath);
    t.fname = toUtf8(env, fname);
    std::string uri = toUtf8(env, url), cookieText = toUtf8(env, cookie);
    aria2::KeyVals options = {{"dir", t.dir}, {"out", t.fname}}, fromJson;
    if (parseJsonObject(cookieText, &fromJson)) {
        for (auto& kv : fromJson) options.push_back({"header", kv.first + ": " + kv.second});
    } else if (!cookieText.empty() && cookieText != "null") {
        options.push_back({"header", "Cookie: " + cookieText});
    }
    addHeaderLines(toUtf8(env, headers), &options);
    if (split > 0) {
        options.push_back({"split", std::to_string(split)});
        options.push_back({"max-connection-per-server", std::to_string(split < 16 ? split : 16)});
    }
    return addTask(t, [&](aria2::A2Gid* gid) { return aria2::addUri(session_, gid, {uri}, options); });
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_addEd2kTask(JNIEnv* env, jclass, jstring,
                                                                                         jstring savePath,
                                                                                         jstring fname, jstring) {
    // No ed2k network exists here: the task is accepted and stays waiting.
    Task t;
    t.type = ED2K;
    t.dir = toUtf8(env, savePath);
    t.fname = toUtf8(env, fname);
    return addTask(t, nullptr);
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_addMagnetTask(
    JNIEnv* env, jclass, jstring hash, jstring savePath, jstring fname, jstring headers) {
    Task t;
    t.type = MAGNET;
    t.dir = toUtf8(env, savePath);
    t.fname = toUtf8(env, fname);
    t.hash = toUtf8(env, hash);
    for (auto& c : t.hash) c = char(std::tolower((unsigned char)c));
    if (t.hash.size() != 40) return -1;
    // aria2 writes the metadata file only into a folder that exists.
    std::error_code ec;
    fs::create_directories(t.dir, ec);
    aria2::KeyVals options = {{"dir", t.dir}, {"bt-metadata-only", "true"}, {"bt-save-metadata", "true"}};
    addHeaderLines(toUtf8(env, headers), &options);
    std::string uri = "magnet:?xt=urn:btih:" + t.hash;
    return addTask(t, [&](aria2::A2Gid* gid) { return aria2::addUri(session_, gid, {uri}, options); });
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_addTorrentTask(
    JNIEnv* env, jclass, jstring file, jstring savePath, jintArray indexs, jstring headers) {
    Task t;
    t.type = TORRENT;
    t.torrent = toUtf8(env, file);
    t.dir = toUtf8(env, savePath);
    t.headers = toUtf8(env, headers);
    aria2::KeyVals options = torrentOptions(t, toIndexes(env, indexs));
    return addTask(t, [&](aria2::A2Gid* gid) { return aria2::addTorrent(session_, gid, t.torrent, options); });
}

JNIEXPORT jint JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_updateTorrentTaskIndex(JNIEnv* env, jclass,
                                                                                                   jint id,
                                                                                                   jintArray indexs) {
    // The download is taken out and added again with the new choice; the pieces already on disk
    // are verified and kept (see torrentOptions).
    std::vector<int> chosen = toIndexes(env, indexs);
    Task t;
    bool found = onEngine<bool>([&] {
        auto it = tasks_.find(id);
        if (it == tasks_.end() || it->second.type != TORRENT) return false;
        t = it->second;
        return true;
    });
    if (!found) return -1;
    removeAndWait(t.gid);
    aria2::KeyVals options = torrentOptions(t, chosen);
    return onEngine<jint>([&]() -> jint {
        auto it = tasks_.find(id);
        if (it == tasks_.end()) return -1;
        return aria2::addTorrent(session_, &it->second.gid, t.torrent, options) == 0 ? 0 : -1;
    });
}

JNIEXPORT jstring JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_getTaskInfo(JNIEnv* env, jclass,
                                                                                           jint id) {
    std::string json;
    {
        std::lock_guard<std::mutex> lk(lock_);
        auto it = tasks_.find(id);
        if (it == tasks_.end()) return nullptr;
        const Task& t = it->second;
        json = infoJson(t.status, t.done, t.total, t.speed);
    }
    return toJava(env, json);
}

JNIEXPORT jstring JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_getBtSubTaskInfo(JNIEnv* env, jclass,
                                                                                                jint id, jint index) {
    std::string json;
    {
        std::lock_guard<std::mutex> lk(lock_);
        auto it = tasks_.find(id);
        if (it == tasks_.end() || index < 0 || size_t(index) >= it->second.files.size()) return nullptr;
        const Task& t = it->second;
        const FileState& f = t.files[index];
        int status = !f.selected ? 4 : f.completed >= f.length ? 2 : t.status;
        // aria2 gives no speed per file: the task's speed is shared by what each file has left.
        int64_t left = t.total - t.done, speed = 0;
        if (status == 1 && left > 0) speed = t.speed * (f.length - f.completed) / left;
        int64_t done = status == 2 ? f.length : f.completed;
        json = "{\"info\":" + infoJson(status, done, f.length, speed < t.speed ? speed : t.speed) + "}";
    }
    return toJava(env, json);
}

JNIEXPORT jstring JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_getInfoFromTorrentFile(JNIEnv* env,
                                                                                                      jclass,
                                                                                                      jstring path) {
    std::lock_guard<std::mutex> lk(lock_);
    TorrentMeta meta;
    if (!readTorrent(toUtf8(env, path), &meta)) return nullptr;
    int64_t total = 0;
    std::string files;
    for (size_t i = 0; i < meta.files.size(); ++i) {
        const TorrentFile& f = meta.files[i];
        total += f.size;
        files += std::string(i ? "," : "") + "{\"index\":" + std::to_string(i) + ",\"fileName\":" + jsonString(f.name) +
                 ",\"fileSize\":" + std::to_string(f.size) + ",\"subPath\":" + jsonString(f.subPath) + "}";
    }
    return toJava(env, "{\"infoHash\":\"" + meta.hash + "\",\"multiFileBaseFolder\":" + jsonString(meta.baseFolder) +
                           ",\"fileCount\":" + std::to_string(meta.files.size()) +
                           ",\"fileSize\":" + std::to_string(total) + ",\"files\":[" + files + "]}");
}

JNIEXPORT jstring JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_base32MagnetToHex(JNIEnv* env, jclass,
                                                                                                 jstring b32) {
    std::lock_guard<std::mutex> lk(lock_);
    std::string in = toUtf8(env, b32), bytes;
    uint64_t buffer = 0;
    int bits = 0;
    for (char c : in) {
        c = char(std::toupper((unsigned char)c));
        int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
        if (v < 0) return nullptr;
        buffer = buffer << 5 | v;
        bits += 5;
        if (bits >= 8) {
            bytes += char(buffer >> (bits - 8));
            bits -= 8;
        }
    }
    std::string hex;
    char buf[3];
    for (unsigned char c : bytes) {
        snprintf(buf, sizeof buf, "%02X", c);
        hex += buf;
    }
    return toJava(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_selnedor_flashdownloadengine_DownloadEngine_checkAndConvertToUtf8(JNIEnv* env,
                                                                                                     jclass,
                                                                                                     jbyteArray data) {
    std::lock_guard<std::mutex> lk(lock_);
    if (!data) return nullptr;
    std::string bytes(env->GetArrayLength(data), '\0');
    env->GetByteArrayRegion(data, 0, jsize(bytes.size()), reinterpret_cast<jbyte*>(&bytes[0]));
    return toJava(env, utf8OrGbk(bytes));
}

}  // extern "C"

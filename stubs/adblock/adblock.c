/*
 * adblock.c - the project's own stand-in for the native "adblock" library
 * behind com.bridetro.adblock.Engine (the original library is unavailable).
 *
 * It implements the three JNI functions Engine declares:
 *   engineCreate(rules)   parse an Adblock Plus filter list into an engine
 *   engineDestroy(engine) free the engine
 *   engineMatch(...)      match a request URL, returning a BlockerResult
 *
 * Supported (network filters only, one per line): "!" comments and the
 * "[Adblock ...]" header are skipped, element-hiding rules ("##", "#@#", ...)
 * and /regex/ filters are skipped; "||" domain anchor, "|" start/end anchors,
 * "*" wildcard, "^" separator, "@@" exceptions and the options third-party,
 * ~third-party, domain=, important, redirect=, match-case and resource types
 * (optionally negated with "~").  Filters with unknown options are dropped.
 * Filters are kept in a plain array and checked one by one.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <ctype.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

static const char *const TYPE_NAMES[] = {
    "script", "image", "stylesheet", "object", "xmlhttprequest", "subdocument",
    "media", "font", "websocket", "other", "document", "ping",
};
#define TYPE_COUNT ((int) (sizeof TYPE_NAMES / sizeof TYPE_NAMES[0]))

typedef struct {
    char *name;          /* lower-case domain */
    int negated;         /* 1 for "~domain" */
} DomainOpt;

typedef struct {
    char *pattern;       /* text between anchors; lower-case unless match_case */
    int anchor_domain;   /* "||" */
    int anchor_start;    /* leading "|" */
    int anchor_end;      /* trailing "|" */
    int exception;       /* "@@" */
    int important;
    int match_case;
    int third_party;     /* 0 = any, 1 = third-party only, -1 = first-party only */
    unsigned types;      /* bit set of required types (0 = none listed) */
    unsigned not_types;  /* bit set of excluded types */
    DomainOpt *domains;
    size_t domain_count;
    char *redirect;      /* redirect=<name>, or NULL */
} Filter;

typedef struct {
    Filter *filters;
    size_t count, cap;
} AdEngine;

/* ---------- small helpers ---------- */

static void lower_in_place(char *s)
{
    for (; *s; s++)
        *s = (char) tolower((unsigned char) *s);
}

/* Index of a resource type name (case-insensitive, a few aliases), or -1. */
static int type_index(const char *name)
{
    if (!name)
        return -1;
    if (!strcasecmp(name, "xhr")) name = "xmlhttprequest";
    else if (!strcasecmp(name, "css")) name = "stylesheet";
    else if (!strcasecmp(name, "frame")) name = "subdocument";
    for (int i = 0; i < TYPE_COUNT; i++)
        if (!strcasecmp(name, TYPE_NAMES[i]))
            return i;
    return -1;
}

/* "^": anything but a letter, digit or one of _ - . % (end of URL handled by caller). */
static int is_separator(char c)
{
    return !(isalnum((unsigned char) c) || c == '_' || c == '-' || c == '.' || c == '%');
}

/* Host part of a URL: [*start, *end) after "scheme://" up to / ? # : or end. */
static void host_range(const char *url, size_t *start, size_t *end)
{
    const char *p = strstr(url, "://");
    size_t s = p ? (size_t) (p - url) + 3 : 0;
    size_t e = s;
    while (url[e] && !strchr("/?#:", url[e]))
        e++;
    *start = s;
    *end = e;
}

/* Does domain equal d or end in ".d"? */
static int domain_matches(const char *domain, const char *d)
{
    size_t dl = strlen(domain), n = strlen(d);
    if (dl < n || strcmp(domain + dl - n, d) != 0)
        return 0;
    return dl == n || domain[dl - n - 1] == '.';
}

/* ---------- filter parsing ---------- */

static void free_filter(Filter *f)
{
    free(f->pattern);
    free(f->redirect);
    for (size_t i = 0; i < f->domain_count; i++)
        free(f->domains[i].name);
    free(f->domains);
}

/* Parse "a.com|~b.com" into f->domains. Returns 0 on allocation failure. */
static int parse_domains(Filter *f, const char *list)
{
    size_t n = 1;
    for (const char *p = list; *p; p++)
        if (*p == '|')
            n++;
    f->domains = calloc(n, sizeof *f->domains);
    if (!f->domains)
        return 0;
    const char *p = list;
    while (*p) {
        size_t len = strcspn(p, "|");
        int neg = (*p == '~');
        if (len > (size_t) neg) {
            DomainOpt *d = &f->domains[f->domain_count];
            d->negated = neg;
            d->name = strndup(p + neg, len - neg);
            if (!d->name)
                return 0;
            lower_in_place(d->name);
            f->domain_count++;
        }
        p += len;
        if (*p == '|')
            p++;
    }
    return 1;
}

/* Parse one comma-separated option list (modified in place). 0 = reject filter. */
static int parse_options(Filter *f, char *opts)
{
    char *save = NULL;
    for (char *opt = strtok_r(opts, ",", &save); opt; opt = strtok_r(NULL, ",", &save)) {
        int neg = (*opt == '~');
        const char *name = opt + neg;
        int t;
        if (!strcmp(opt, "third-party") || !strcmp(opt, "3p") || !strcmp(opt, "~first-party"))
            f->third_party = 1;
        else if (!strcmp(opt, "~third-party") || !strcmp(opt, "1p") || !strcmp(opt, "first-party"))
            f->third_party = -1;
        else if (!strcmp(opt, "important"))
            f->important = 1;
        else if (!strcmp(opt, "match-case"))
            f->match_case = 1;
        else if (!strncmp(opt, "domain=", 7)) {
            if (f->domains || !parse_domains(f, opt + 7))
                return 0;
        } else if (!strncmp(opt, "redirect=", 9)) {
            free(f->redirect);
            if (!(f->redirect = strdup(opt + 9)))
                return 0;
        } else if ((t = type_index(name)) >= 0) {
            if (neg)
                f->not_types |= 1u << t;
            else
                f->types |= 1u << t;
        } else {
            return 0;    /* unknown option: drop the whole filter */
        }
    }
    return 1;
}

/* Parse one trimmed line (modified in place). Returns 1 if *f was filled in. */
static int parse_filter(char *line, Filter *f)
{
    memset(f, 0, sizeof *f);
    if (!*line || *line == '!' || *line == '[')
        return 0;
    if (strstr(line, "##") || strstr(line, "#@#") || strstr(line, "#?#") || strstr(line, "#$#"))
        return 0;
    if (!strncmp(line, "@@", 2)) {
        f->exception = 1;
        line += 2;
    }
    char *dollar = strrchr(line, '$');
    if (dollar) {
        *dollar = '\0';
        if (!parse_options(f, dollar + 1))
            goto reject;
    }
    size_t len = strlen(line);
    if (len >= 2 && line[0] == '/' && line[len - 1] == '/')
        goto reject;     /* regular expression filter: not supported */
    if (!strncmp(line, "||", 2)) {
        f->anchor_domain = 1;
        line += 2;
    } else if (*line == '|') {
        f->anchor_start = 1;
        line++;
    }
    len = strlen(line);
    if (len > 0 && line[len - 1] == '|') {
        f->anchor_end = 1;
        line[--len] = '\0';
    }
    if (!*line && !dollar)
        goto reject;     /* nothing to match on */
    if (!(f->pattern = strdup(line)))
        goto reject;
    if (!f->match_case)
        lower_in_place(f->pattern);
    return 1;
reject:
    free_filter(f);
    return 0;
}

static void engine_add(AdEngine *e, char *line)
{
    Filter f;
    if (!parse_filter(line, &f))
        return;
    if (e->count == e->cap) {
        size_t cap = e->cap ? e->cap * 2 : 64;
        Filter *grown = realloc(e->filters, cap * sizeof *grown);
        if (!grown) {
            free_filter(&f);
            return;
        }
        e->filters = grown;
        e->cap = cap;
    }
    e->filters[e->count++] = f;
}

/* ---------- matching ---------- */

/* Does pattern p match the text starting at s? (with "*" and "^") */
static int match_here(const char *p, const char *s, int anchor_end)
{
    for (;;) {
        if (!*p)
            return !anchor_end || !*s;
        if (*p == '*') {
            while (*p == '*')
                p++;
            if (!*p)
                return 1;
            for (;; s++) {
                if (match_here(p, s, anchor_end))
                    return 1;
                if (!*s)
                    return 0;
            }
        }
        if (*p == '^') {
            if (*s && !is_separator(*s))
                return 0;
            if (*s)
                s++;
            p++;
            continue;
        }
        if (*p != *s)
            return 0;
        p++;
        s++;
    }
}

static int pattern_matches(const Filter *f, const char *url, size_t host_start, size_t host_end)
{
    if (f->anchor_start)
        return match_here(f->pattern, url, f->anchor_end);
    if (f->anchor_domain) {
        for (size_t i = host_start; i < host_end; i++)
            if ((i == host_start || url[i - 1] == '.') && match_here(f->pattern, url + i, f->anchor_end))
                return 1;
        return 0;
    }
    for (size_t i = 0;; i++) {
        if (match_here(f->pattern, url + i, f->anchor_end))
            return 1;
        if (!url[i])
            return 0;
    }
}

/* Do the filter's options (party, type, domain) allow this request? */
static int options_allow(const Filter *f, int type, int third_party, const char *source_domain)
{
    if ((f->third_party == 1 && !third_party) || (f->third_party == -1 && third_party))
        return 0;
    if (f->types) {
        if (type < 0 || !(f->types & (1u << type)))
            return 0;
    } else if (f->not_types && type >= 0 && (f->not_types & (1u << type))) {
        return 0;
    }
    if (f->domain_count) {
        int has_positive = 0, positive_hit = 0;
        for (size_t i = 0; i < f->domain_count; i++) {
            const DomainOpt *d = &f->domains[i];
            int hit = source_domain && domain_matches(source_domain, d->name);
            if (d->negated && hit)
                return 0;
            if (!d->negated) {
                has_positive = 1;
                positive_hit |= hit;
            }
        }
        if (has_positive && !positive_hit)
            return 0;
    }
    return 1;
}

/* ---------- JNI entry points ---------- */

static char *get_string(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (!utf)
        return NULL;
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

JNIEXPORT jlong JNICALL
Java_com_bridetro_adblock_Engine_engineCreate(JNIEnv *env, jclass cls, jstring rules)
{
    (void) cls;
    AdEngine *e = calloc(1, sizeof *e);
    if (!e)
        return 0;
    char *text = get_string(env, rules);
    if (text) {
        char *line = text;
        while (line) {
            char *next = strpbrk(line, "\r\n");
            if (next)
                *next++ = '\0';
            while (isspace((unsigned char) *line))
                line++;
            size_t len = strlen(line);
            while (len > 0 && isspace((unsigned char) line[len - 1]))
                line[--len] = '\0';
            engine_add(e, line);
            line = next;
        }
        free(text);
    }
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL
Java_com_bridetro_adblock_Engine_engineDestroy(JNIEnv *env, jclass cls, jlong handle)
{
    (void) env;
    (void) cls;
    AdEngine *e = (AdEngine *) (intptr_t) handle;
    if (!e)
        return;
    for (size_t i = 0; i < e->count; i++)
        free_filter(&e->filters[i]);
    free(e->filters);
    free(e);
}

JNIEXPORT jobject JNICALL
Java_com_bridetro_adblock_Engine_engineMatch(JNIEnv *env, jclass cls, jlong handle, jstring jurl,
                                             jstring jcontent_type, jstring jsource_url,
                                             jboolean third_party, jstring jsource_domain)
{
    (void) cls;
    AdEngine *e = (AdEngine *) (intptr_t) handle;
    jclass result_cls = (*env)->FindClass(env, "com/bridetro/adblock/BlockerResult");
    if (!result_cls)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, result_cls, "<init>", "()V");
    jfieldID f_matched, f_exception, f_important, f_redirect;
    if (!ctor
        || !(f_matched = (*env)->GetFieldID(env, result_cls, "matched", "Z"))
        || !(f_exception = (*env)->GetFieldID(env, result_cls, "exception", "Z"))
        || !(f_important = (*env)->GetFieldID(env, result_cls, "important", "Z"))
        || !(f_redirect = (*env)->GetFieldID(env, result_cls, "redirect", "Ljava/lang/String;")))
        return NULL;    /* a Java exception is pending */
    jobject result = (*env)->NewObject(env, result_cls, ctor);
    if (!result)
        return NULL;

    char *url = get_string(env, jurl);
    char *type_name = get_string(env, jcontent_type);
    char *source = get_string(env, jsource_domain);
    if (!source || !*source) {
        /* No source domain given: fall back to the host of the source URL. */
        char *source_url = get_string(env, jsource_url);
        free(source);
        source = NULL;
        if (source_url) {
            size_t hs, he;
            host_range(source_url, &hs, &he);
            source = strndup(source_url + hs, he - hs);
            free(source_url);
        }
    }
    if (source)
        lower_in_place(source);
    char *lower_url = url ? strdup(url) : NULL;

    int blocked = 0, excepted = 0, important = 0;
    const char *redirect = NULL;
    int redirect_important = 0;
    if (e && url && lower_url) {
        lower_in_place(lower_url);
        int type = type_index(type_name);
        size_t hs, he;
        host_range(url, &hs, &he);
        for (size_t i = 0; i < e->count; i++) {
            const Filter *f = &e->filters[i];
            if (!options_allow(f, type, third_party, source))
                continue;
            if (!pattern_matches(f, f->match_case ? url : lower_url, hs, he))
                continue;
            if (f->exception) {
                excepted = 1;
                continue;
            }
            blocked = 1;
            important |= f->important;
            /* Prefer a redirect from an important filter over a normal one. */
            if (f->redirect && (!redirect || (f->important && !redirect_important))) {
                redirect = f->redirect;
                redirect_important = f->important;
            }
        }
    }
    int matched = blocked && (!excepted || important);

    (*env)->SetBooleanField(env, result, f_matched, (jboolean) matched);
    (*env)->SetBooleanField(env, result, f_exception, (jboolean) (blocked && excepted && !important));
    (*env)->SetBooleanField(env, result, f_important, (jboolean) (matched && important));
    if (matched && redirect) {
        jstring r = (*env)->NewStringUTF(env, redirect);
        if (r)
            (*env)->SetObjectField(env, result, f_redirect, r);
    }

    free(url);
    free(lower_url);
    free(type_name);
    free(source);
    return result;
}

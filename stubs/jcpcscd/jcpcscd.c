/*
 * Stand-in for jcpcscd, the native PC/SC library that the app binds with JNA (the maker's own
 * library, which cannot be had). It holds only the functions that the Java side declares:
 * a table of readers kept from EnumerateDevice/DeviceDisconnected (USB; EnumerateDevice adds a
 * device only when the app's GetReadersPaths callback lists its path), AddNewNfcReader/
 * RemoveNfcReader (NFC) and AddNewBtReader/RemoveBtReader (Bluetooth), and each Establish*
 * caller's callback table. GetReaders and GetReadersWithMetaData build their text from the table,
 * one reader a line; a reader's card status is asked through its own GetCardStatus callback.
 */
#include <pthread.h>
#include <stdio.h>
#include <string.h>

typedef int (*find_all_readers_fn)(void);
typedef void (*get_names_fn)(unsigned char *buf, int *size);
typedef int (*name_fn)(const char *reader_name);
typedef void (*request_permission_fn)(const char *device_path);
typedef void (*transmit_fn)(const char *reader_name, const unsigned char *cmd, long cmd_len,
                            unsigned char *rsp, int *rsp_len);
typedef void (*clear_fn)(const char *reader_name);
typedef void (*get_atr_fn)(const char *reader_name, unsigned char *buf, int *size);

/* UsbNativeJavaCaller's fields, in its getFieldOrder() order. */
struct usb_callbacks {
    find_all_readers_fn find_all_readers;
    get_names_fn get_readers_names;
    get_names_fn get_readers_paths;
    name_fn check_permission;
    request_permission_fn request_permission;
    name_fn get_file_descriptor;
};

/* NfcJavaCaller's fields; BtJavaCaller's add GetCardATR at the end. */
struct card_callbacks {
    find_all_readers_fn find_all_readers;
    get_names_fn get_readers_names;
    name_fn get_reader_status;
    name_fn get_card_status;
    name_fn connect;
    name_fn disconnect;
    transmit_fn transmit_apdu;
    clear_fn clear;
    get_atr_fn get_card_atr;
};

enum kind { USB, NFC, BT };
static const char *const KIND_NAMES[] = { [USB] = "USB ", [NFC] = "NFC ", [BT] = "BT " };

#define MAX_READERS 32
struct reader {
    enum kind kind;
    char name[128];       /* the name listed */
    char friendly[64];    /* friendly name and port identify NFC and Bluetooth readers */
    int port;
    char id[64];          /* the name the callbacks know the reader by */
    int bus, address;     /* USB readers */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct reader readers[MAX_READERS];
static int reader_count;
static struct usb_callbacks *usb;
static struct card_callbacks *nfc;
static struct card_callbacks *bt;
static __thread char text[8192];

static void add_reader(struct reader r)
{
    pthread_mutex_lock(&lock);
    if (reader_count < MAX_READERS)
        readers[reader_count++] = r;
    pthread_mutex_unlock(&lock);
}

/* Drops the readers of that kind on that friendly name and port (NFC, Bluetooth), or at that bus
 * and address (USB; a negative bus drops every USB reader). */
static void remove_readers(enum kind kind, const char *friendly, int port, int bus, int address)
{
    pthread_mutex_lock(&lock);
    int kept = 0;
    for (int i = 0; i < reader_count; i++) {
        struct reader *r = &readers[i];
        int match = r->kind == kind && (kind == USB
            ? (bus < 0 || (r->bus == bus && r->address == address))
            : (strcmp(r->friendly, friendly) == 0 && r->port == port));
        if (!match)
            readers[kept++] = *r;
    }
    reader_count = kept;
    pthread_mutex_unlock(&lock);
}

static int snapshot(struct reader *out)
{
    pthread_mutex_lock(&lock);
    int n = reader_count;
    memcpy(out, readers, sizeof(struct reader) * n);
    pthread_mutex_unlock(&lock);
    return n;
}

/* 1 is "card present" for both the NFC and the Bluetooth callers. */
static const char *card_status(const struct reader *r)
{
    struct card_callbacks *cb = r->kind == NFC ? nfc : r->kind == BT ? bt : NULL;
    if (cb != NULL && cb->get_card_status != NULL && cb->get_card_status(r->id) == 1)
        return " CARD_IN";
    return " CARD_OUT";
}

static const char *build_text(int with_meta_data)
{
    struct reader list[MAX_READERS];
    int n = snapshot(list);
    size_t used = 0;
    text[0] = '\0';
    for (int i = 0; i < n && used < sizeof(text); i++) {
        int w = with_meta_data
            ? snprintf(text + used, sizeof(text) - used, "%s|%s|%s\n", list[i].name,
                       KIND_NAMES[list[i].kind], card_status(&list[i]))
            : snprintf(text + used, sizeof(text) - used, "%s\n", list[i].name);
        if (w > 0)
            used += (size_t) w;
    }
    return text;
}

/* The stand-in loads no USB driver bundle, so it reads nothing from the app's files folder. */
void SetFilesDir(const char *dir)
{
    (void) dir;
}

int EstablishUSB(struct usb_callbacks *callbacks)
{
    usb = callbacks;
    return 0;
}

int EstablishNFC(struct card_callbacks *callbacks)
{
    nfc = callbacks;
    return 0;
}

int EstablishBT(struct card_callbacks *callbacks)
{
    bt = callbacks;
    return 0;
}

/* Whether the app's listener knows the path as a reader. The callback writes its whole list, each
 * path followed by NUL, so the buffer has room for far more paths than a phone has USB devices. */
static int is_reader_path(const char *path)
{
    char paths[16384];
    int size = 0;
    if (usb == NULL || usb->get_readers_paths == NULL)
        return 0;
    usb->get_readers_paths((unsigned char *) paths, &size);
    for (int i = 0; i < size;) {
        size_t length = strnlen(paths + i, (size_t) (size - i));
        if (length == strlen(path) && memcmp(paths + i, path, length) == 0)
            return 1;
        i += (int) length + 1;
    }
    return 0;
}

void EnumerateDevice(int bus, int address, int file_descriptor)
{
    (void) file_descriptor;
    struct reader r = { .kind = USB, .bus = bus, .address = address };
    snprintf(r.name, sizeof(r.name), "USB reader %03d:%03d", bus, address);
    snprintf(r.id, sizeof(r.id), "/dev/bus/usb/%03d/%03d", bus, address);
    remove_readers(USB, NULL, 0, bus, address);
    if (is_reader_path(r.id))
        add_reader(r);
}

void DeviceDisconnected(int bus, int address)
{
    remove_readers(USB, NULL, 0, bus, address);
}

int ListDevices(void)
{
    struct reader list[MAX_READERS];
    int n = snapshot(list), count = 0;
    for (int i = 0; i < n; i++)
        count += list[i].kind == USB;
    return count;
}

int CloseLibusb(void)
{
    remove_readers(USB, NULL, 0, -1, -1);
    return 0;
}

/* An NFC or Bluetooth reader, listed as "<friendly name> <id>"; it replaces one on the same port. */
static void add_card_reader(enum kind kind, const char *friendly_name, int port, const char *id)
{
    struct reader r = { .kind = kind, .port = port };
    snprintf(r.friendly, sizeof(r.friendly), "%s", friendly_name);
    snprintf(r.id, sizeof(r.id), "%s", id);
    snprintf(r.name, sizeof(r.name), "%s %s", friendly_name, id);
    remove_readers(kind, friendly_name, port, 0, 0);
    add_reader(r);
}

void AddNewNfcReader(const char *friendly_name, int port, const char *driver, const char *nfc_sn)
{
    (void) driver;
    add_card_reader(NFC, friendly_name, port, nfc_sn);
}

void RemoveNfcReader(const char *friendly_name, int port)
{
    remove_readers(NFC, friendly_name, port, 0, 0);
}

void AddNewBtReader(const char *reader_name, const char *device_name, const char *lib_name, int port)
{
    (void) lib_name;
    add_card_reader(BT, reader_name, port, device_name);
}

void RemoveBtReader(const char *reader_name, int port)
{
    remove_readers(BT, reader_name, port, 0, 0);
}

const char *GetReaders(void)
{
    return build_text(0);
}

const char *GetReadersWithMetaData(void)
{
    return build_text(1);
}

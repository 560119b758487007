/* Stand-in for the Evernote note store and user store (the service cannot be had in a test): a small Thrift
 * binary-protocol server over HTTP that keeps notebooks, notes and tags in memory with update sequence numbers
 * and answers the calls the sync engine and the account screen make. The evernote-api jar carries the client
 * side only, so requests are read and answers written through the generated NoteStore/UserStore "_args" and
 * "_result" classes by reflection; each call goes to the method of this class with the same name. Tests start
 * it on 127.0.0.1 and keep its address in the Evernote SDK stand-in's "evernoteHost" setting. */
package com.gardaza.stubs;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Unlike the Evernote service, this serves one account with one fixed token and keeps everything
 * in memory only. It numbers each change with a single counter that starts at zero. A call whose
 * name has no matching method here, or no generated _args class, gets an HTTP 500 with an empty
 * body instead of the Thrift application error a Thrift server sends.
 */
public class EvernoteServer {

    public final String token, username;
    public final Map<String, Notebook> notebooks = new LinkedHashMap<>();
    public final Map<String, Note> notes = new LinkedHashMap<>();
    public final Map<String, Tag> tags = new LinkedHashMap<>();
    /** guid of an expunged notebook -> update sequence number of its removal */
    final Map<String, Integer> mExpungedNotebooks = new LinkedHashMap<>();
    int mUsn;
    HttpServer mServer;

    public EvernoteServer(String token, String username) {
        this.token = token;
        this.username = username;
    }

    public String start() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    void handle(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            final InputStream body = in;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            TBinaryProtocol prot = new TBinaryProtocol(new TTransport() {
                public boolean isOpen() { return true; }
                public void open() {}
                public void close() {}
                public int read(byte[] buf, int off, int len) {
                    try {
                        return body.readNBytes(buf, off, len);
                    } catch (java.io.IOException e) {
                        return -1;
                    }
                }
                public void write(byte[] buf, int off, int len) { out.write(buf, off, len); }
            });
            TMessage msg = prot.readMessageBegin();
            String service = ex.getRequestURI().getPath().endsWith("/user") ? "com.evernote.edam.userstore.UserStore$"
                    : "com.evernote.edam.notestore.NoteStore$";
            TBase args = (TBase) newInstance(service + msg.name + "_args");
            args.read(prot);
            prot.readMessageEnd();
            TBase result = (TBase) newInstance(service + msg.name + "_result");
            ArrayList<Object> values = new ArrayList<>();
            for (Field f : args.getClass().getDeclaredFields())
                if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !f.getName().startsWith("__")) {
                    f.setAccessible(true);
                    values.add(f.get(args));
                }
            Method handler = null;
            for (Method m : getClass().getMethods())
                if (m.getName().equals(msg.name) && m.getParameterCount() == values.size())
                    handler = m;
            try {
                Object answer;
                synchronized (this) {
                    answer = handler.invoke(this, values.toArray());
                }
                if (handler.getReturnType() != void.class) {
                    Field success = result.getClass().getDeclaredField("success");
                    success.setAccessible(true);
                    success.set(result, answer);
                    if (success.getType().isPrimitive()) {
                        Method isSet = result.getClass().getMethod("setSuccessIsSet", boolean.class);
                        isSet.setAccessible(true);
                        isSet.invoke(result, true);
                    }
                }
            } catch (InvocationTargetException e) {
                for (Field f : result.getClass().getDeclaredFields())
                    if (f.getType().isInstance(e.getCause())) {
                        f.setAccessible(true);
                        f.set(result, e.getCause());
                    }
            }
            prot.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
            result.write(prot);
            prot.writeMessageEnd();
            ex.getResponseHeaders().add("Content-Type", "application/x-thrift");
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static Object newInstance(String name) throws Exception {
        java.lang.reflect.Constructor<?> c = Class.forName(name).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    void check(String authToken) throws EDAMUserException {
        if (!token.equals(authToken))
            throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
    }

    // ---- user store

    public User getUser(String authToken) throws Exception {
        // Only the id, fixed at 1, and the username are set, where the service fills in the whole
        // account.
        check(authToken);
        User user = new User();
        user.setId(1);
        user.setUsername(username);
        return user;
    }

    // ---- note store

    public SyncState getSyncState(String authToken) throws Exception {
        check(authToken);
        // fullSyncBefore is always 0 here, so a client is never told to start a full sync over,
        // and the upload total is left unset.
        return new SyncState(System.currentTimeMillis(), 0, mUsn);
    }

    public SyncChunk getFilteredSyncChunk(String authToken, int afterUSN, int maxEntries, SyncChunkFilter filter)
            throws Exception {
        check(authToken);
        SyncChunk chunk = new SyncChunk(System.currentTimeMillis(), mUsn);
        // the changes after afterUSN the filter asks for, in update order, at most maxEntries of them
        Map<Integer, Object> changes = new java.util.TreeMap<>();
        // Only notebooks, notes, tags and expunged notebooks are gathered. The filter's other
        // flags, such as those for expunged notes and tags, saved searches and resources, are
        // ignored.
        if (filter.isIncludeNotebooks())
            for (Notebook nb : notebooks.values())
                changes.put(nb.getUpdateSequenceNum(), nb);
        if (filter.isIncludeNotes())
            for (Note n : notes.values())
                changes.put(n.getUpdateSequenceNum(), n);
        if (filter.isIncludeTags())
            for (Tag t : tags.values())
                changes.put(t.getUpdateSequenceNum(), t);
        if (filter.isIncludeExpunged())
            for (Map.Entry<String, Integer> e : mExpungedNotebooks.entrySet())
                changes.put(e.getValue(), e.getKey());
        int count = 0;
        for (Map.Entry<Integer, Object> e : changes.entrySet()) {
            if (e.getKey() <= afterUSN)
                continue;
            if (count++ == maxEntries)
                break;
            Object item = e.getValue();
            if (item instanceof Notebook)
                chunk.addToNotebooks((Notebook) item);
            else if (item instanceof Note)
                chunk.addToNotes(noteMetadata((Note) item));
            else if (item instanceof Tag)
                chunk.addToTags((Tag) item);
            else
                chunk.addToExpungedNotebooks((String) item);
            chunk.setChunkHighUSN(e.getKey());
        }
        if (count == 0 && afterUSN < mUsn)
            chunk.setChunkHighUSN(mUsn);
        return chunk;
    }

    static Note noteMetadata(Note n) {
        Note copy = new Note(n);
        copy.setContent(null);
        return copy;
    }

    public List<Notebook> listNotebooks(String authToken) throws Exception {
        check(authToken);
        return new ArrayList<>(notebooks.values());
    }

    public synchronized Notebook createNotebook(String authToken, Notebook notebook) throws Exception {
        check(authToken);
        notebook.setGuid(UUID.randomUUID().toString());
        notebook.setUpdateSequenceNum(++mUsn);
        if (notebooks.isEmpty())
            notebook.setDefaultNotebook(true);
        notebooks.put(notebook.getGuid(), notebook);
        return notebook;
    }

    public int updateNotebook(String authToken, Notebook notebook) throws Exception {
        Notebook stored = notebooks.get(notebook.getGuid());
        check(authToken);
        if (stored == null)
            throw notFound("Notebook.guid", notebook.getGuid());
        stored.setName(notebook.getName());
        stored.setUpdateSequenceNum(++mUsn);
        return mUsn;
    }

    public synchronized void expungeNotebookAsOtherClient(String guid) {
        notebooks.remove(guid);
        mExpungedNotebooks.put(guid, ++mUsn);
    }

    public NotesMetadataList findNotesMetadata(String authToken, NoteFilter filter, int offset, int maxNotes,
            com.evernote.edam.notestore.NotesMetadataResultSpec spec) throws Exception {
        check(authToken);
        ArrayList<Note> found = new ArrayList<>();
        // Of the filter, only the notebook guid is applied, and the result spec is ignored. Each
        // entry therefore holds just a guid, in insertion order, without the word search, sorting
        // and fields the service offers.
        for (Note n : notes.values())
            if (n.isActive() && (filter.getNotebookGuid() == null || filter.getNotebookGuid().equals(n.getNotebookGuid())))
                found.add(n);
        NotesMetadataList list = new NotesMetadataList(offset, found.size(), new ArrayList<NoteMetadata>());
        for (int i = offset; i < found.size() && i < offset + maxNotes; i++)
            list.addToNotes(new NoteMetadata(found.get(i).getGuid()));
        list.setUpdateCount(mUsn);
        return list;
    }

    static EDAMNotFoundException notFound(String identifier, String key) {
        EDAMNotFoundException e = new EDAMNotFoundException();
        e.setIdentifier(identifier);
        e.setKey(key);
        return e;
    }

    Note find(String guid) throws EDAMNotFoundException {
        Note n = notes.get(guid);
        if (n == null)
            throw notFound("Note.guid", guid);
        return n;
    }

    public Note getNote(String authToken, String guid, boolean withContent, boolean withResourcesData,
            boolean withResourcesRecognition, boolean withResourcesAlternateData) throws Exception {
        check(authToken);
        Note n = new Note(find(guid));
        // The three resource flags are ignored.
        if (!withContent)
            n.setContent(null);
        return n;
    }

    public List<String> getNoteTagNames(String authToken, String guid) throws Exception {
        check(authToken);
        ArrayList<String> names = new ArrayList<>();
        if (find(guid).getTagGuids() != null)
            for (String tagGuid : find(guid).getTagGuids())
                names.add(tags.get(tagGuid).getName());
        return names;
    }

    /** Stores a note's fields as sent; tag names become the note's tags, made when new */
    public Note createNote(String authToken, Note note) throws Exception {
        // Content and fields are stored as sent, without the ENML and field checks the service
        // makes on them.
        check(authToken);
        note.setGuid(UUID.randomUUID().toString());
        note.setActive(true);
        note.setCreated(note.isSetCreated() ? note.getCreated() : System.currentTimeMillis());
        if (!note.isSetNotebookGuid())
            for (Notebook nb : notebooks.values())
                if (nb.isDefaultNotebook())
                    note.setNotebookGuid(nb.getGuid());
        notes.put(note.getGuid(), note);
        return store(note, note);
    }

    public Note updateNote(String authToken, Note note) throws Exception {
        check(authToken);
        Note stored = find(note.getGuid());
        stored.setTitle(note.getTitle());
        if (note.isSetContent())
            stored.setContent(note.getContent());
        if (note.isSetNotebookGuid())
            stored.setNotebookGuid(note.getNotebookGuid());
        if (note.isSetTagGuids() || note.isSetTagNames())
            stored.setTagGuids(note.getTagGuids());
        return store(note, stored);
    }

    Note store(Note sent, Note stored) {
        if (sent.isSetTagNames())
            for (String name : sent.getTagNames()) {
                Tag tag = null;
                for (Tag t : tags.values())
                    if (t.getName().equalsIgnoreCase(name))
                        tag = t;
                if (tag == null) {
                    tag = new Tag();
                    tag.setGuid(UUID.randomUUID().toString());
                    tag.setName(name);
                    tag.setUpdateSequenceNum(++mUsn);
                    tags.put(tag.getGuid(), tag);
                }
                if (stored.getTagGuids() == null || !stored.getTagGuids().contains(tag.getGuid()))
                    stored.addToTagGuids(tag.getGuid());
            }
        stored.setTagNames(null);
        stored.setUpdated(System.currentTimeMillis());
        stored.setUpdateSequenceNum(++mUsn);
        return stored;
    }

    public int deleteNote(String authToken, String guid) throws Exception {
        check(authToken);
        Note n = find(guid);
        n.setActive(false);
        n.setDeleted(System.currentTimeMillis());
        n.setUpdateSequenceNum(++mUsn);
        return mUsn;
    }
}

/* Stand-in for an Exchange server's EWS endpoint (/EWS/Exchange.asmx; no Exchange server can be had in a
 * test): a small SOAP server for the operations the Exchange tasks code uses (GetFolder, FindFolder,
 * CreateFolder, UpdateFolder, DeleteFolder, SyncFolderHierarchy, SyncFolderItems, GetItem, CreateItem,
 * UpdateItem, MoveItem, DeleteItem). It keeps folders and items as the XML elements it is sent, applies the field
 * updates it is sent by element name, and answers changes since a sync state (a change counter). Tests start
 * it on 127.0.0.1 and type its address as the server URL. */
package com.gardaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class EwsServer {
    public static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    public static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String ROOT = "tasks-root";

    /** A stored folder or item: its element, parent folder, change number, deleted flag */
    public static class Entry {
        public Element element;
        public String parent;
        int change, created;
        public boolean deleted;
    }

    public final Map<String, Entry> folders = new LinkedHashMap<>();
    public final Map<String, Entry> items = new LinkedHashMap<>();
    final Document mStore;
    int mChange, mNextId = 1;
    HttpServer mServer;

    public EwsServer() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        mStore = f.newDocumentBuilder().newDocument();
        Element root = mStore.createElementNS(T, "t:TasksFolder");
        add(root, "DisplayName", "Tasks");
        store(folders, root, ROOT, null);
    }

    public String start() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        mServer.stop(0);
    }

    static void add(Element parent, String name, String text) {
        Element e = parent.getOwnerDocument().createElementNS(T, "t:" + name);
        e.setTextContent(text);
        parent.appendChild(e);
    }

    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    static List<Element> children(Element parent) {
        ArrayList<Element> list = new ArrayList<>();
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    list.add((Element) n);
        return list;
    }

    /** Parses an item or folder element given as XML in the types namespace (prefix t) */
    public synchronized Element parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Element e = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(
                xml.replaceFirst("^<t:(\\w+)", "<t:$1 xmlns:t=\"" + T + "\"")))).getDocumentElement();
        return (Element) mStore.importNode(e, true);
    }

    /** Stores a folder or item made on the server; returns its id */
    public synchronized String store(Map<String, Entry> map, Element element, String id, String parent) {
        Element old = child(element, map == folders ? "FolderId" : "ItemId");
        if (old != null)
            element.removeChild(old);
        if (id == null)
            id = (map == folders ? "F" : "I") + mNextId++;
        Element idElement = mStore.createElementNS(T, map == folders ? "t:FolderId" : "t:ItemId");
        idElement.setAttribute("Id", id);
        idElement.setAttribute("ChangeKey", "CK" + (mChange + 1));
        element.insertBefore(idElement, element.getFirstChild());
        // Exchange gives a tasks folder its class
        if (map == folders && "TasksFolder".equals(element.getLocalName()) && child(element, "FolderClass") == null)
            add(element, "FolderClass", "IPF.Task");
        // Exchange gives every task the values it always returns: normal importance and sensitivity, 0 % done
        if (map == items && "Task".equals(element.getLocalName()))
            for (String[] value : new String[][] { { "Sensitivity", "Normal" }, { "Importance", "Normal" }, { "PercentComplete", "0" } })
                if (child(element, value[0]) == null)
                    add(element, value[0], value[1]);
        Entry entry = map.get(id);
        if (entry == null) {
            map.put(id, entry = new Entry());
            entry.created = mChange + 1;
        }
        entry.element = element;
        entry.parent = parent;
        entry.change = ++mChange;
        return id;
    }

    /**
     * Accepts every request without checking any credentials, whereas Exchange requires
     * authentication before it answers an EWS call.
     */
    void handle(HttpExchange ex) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(body);
            }
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document request = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body.toByteArray()));
            Element op = children(child(request.getDocumentElement(), "Body")).get(0);
            Document response = f.newDocumentBuilder().newDocument();
            Element env = response.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "s:Envelope");
            response.appendChild(env);
            Element header = response.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "s:Header");
            Element version = (Element) header.appendChild(response.createElementNS(T, "t:ServerVersionInfo"));
            version.setAttribute("MajorVersion", "14");
            version.setAttribute("MinorVersion", "3");
            version.setAttribute("MajorBuildNumber", "123");
            version.setAttribute("MinorBuildNumber", "3");
            // The version header is fixed, whatever RequestServerVersion the request names, while
            // Exchange reports its own version.
            version.setAttribute("Version", "Exchange2010_SP2");
            env.appendChild(header);
            Element bodyOut = response.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "s:Body");
            env.appendChild(bodyOut);
            Element answer = response.createElementNS(M, "m:" + op.getLocalName() + "Response");
            bodyOut.appendChild(answer);
            Element messages = response.createElementNS(M, "m:ResponseMessages");
            answer.appendChild(messages);
            synchronized (this) {
                answer(op, messages);
            }
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            t.transform(new DOMSource(response), new StreamResult(out));
            byte[] bytes = out.toString().getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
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

    Element message(Element messages, String op, String code) {
        Document d = messages.getOwnerDocument();
        Element m = d.createElementNS(M, "m:" + op + "ResponseMessage");
        m.setAttribute("ResponseClass", code.equals("NoError") ? "Success" : "Error");
        if (!code.equals("NoError")) {
            Element text = d.createElementNS(M, "m:MessageText");
            text.setTextContent(code);
            m.appendChild(text);
        }
        Element rc = d.createElementNS(M, "m:ResponseCode");
        rc.setTextContent(code);
        m.appendChild(rc);
        messages.appendChild(m);
        return m;
    }

    static Element list(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(name.equals("Folders") && parent.getLocalName().equals("RootFolder") ? T : M,
                (name.equals("Folders") && parent.getLocalName().equals("RootFolder") ? "t:" : "m:") + name);
        parent.appendChild(e);
        return e;
    }

    Element copy(Element into, Entry entry) {
        return (Element) into.appendChild(into.getOwnerDocument().importNode(entry.element, true));
    }

    /** Answers a created, updated or moved folder or item with its element name and id */
    void answerId(Element m, boolean folder, Element element) {
        Element answer = (Element) list(m, folder ? "Folders" : "Items")
                .appendChild(m.getOwnerDocument().createElementNS(T, element.getTagName().replaceFirst("^\\w+:", "t:")));
        answer.appendChild(m.getOwnerDocument().importNode(child(element, folder ? "FolderId" : "ItemId"), true));
    }

    /** Deletes a folder or item for good, as a hard delete does */
    public synchronized void delete(Entry e) {
        e.deleted = true;
        e.change = ++mChange;
    }

    /** The folder or item id an id element names ("tasks" for the distinguished Tasks folder) */
    static String id(Element e) {
        String id = e.getAttribute("Id");
        return "tasks".equals(id) ? ROOT : id;
    }

    void answer(Element op, Element messages) throws Exception {
        String name = op.getLocalName();
        switch (name) {
            case "GetFolder":
            case "GetItem": {
                boolean folder = name.equals("GetFolder");
                for (Element idE : children(child(op, folder ? "FolderIds" : "ItemIds"))) {
                    Entry e = (folder ? folders : items).get(id(idE));
                    if (e == null || e.deleted) {
                        message(messages, name, folder ? "ErrorFolderNotFound" : "ErrorItemNotFound");
                        continue;
                    }
                    Element m = message(messages, name, "NoError");
                    // The requested item or folder shape is ignored: the whole stored element goes
                    // back, with a ParentFolderId added for items. Exchange returns only the
                    // properties that BaseShape and AdditionalProperties ask for.
                    Element copy = copy(list(m, folder ? "Folders" : "Items"), e);
                    if (!folder && e.parent != null) {
                        Element p = copy.getOwnerDocument().createElementNS(T, "t:ParentFolderId");
                        p.setAttribute("Id", e.parent);
                        copy.insertBefore(p, copy.getFirstChild().getNextSibling());
                    }
                }
                break;
            }
            case "FindFolder": {
                String parent = id(children(child(op, "ParentFolderIds")).get(0));
                Element root = op.getOwnerDocument().createElementNS(M, "m:RootFolder");
                Element m = message(messages, name, "NoError");
                root = (Element) m.appendChild(m.getOwnerDocument().importNode(root, false));
                Element found = list(root, "Folders");
                int n = 0;
                // Traversal and paging are ignored: only the direct children of the one parent are
                // listed, all in one page.
                for (Entry e : folders.values())
                    if (parent.equals(e.parent) && !e.deleted) {
                        copy(found, e);
                        n++;
                    }
                root.setAttribute("TotalItemsInView", "" + n);
                root.setAttribute("IncludesLastItemInRange", "true");
                break;
            }
            case "CreateFolder":
            case "CreateItem": {
                boolean folder = name.equals("CreateFolder");
                Element parentE = child(op, folder ? "ParentFolderId" : "SavedItemFolderId");
                String parent = parentE == null ? ROOT : id(children(parentE).get(0));
                for (Element sent : children(child(op, folder ? "Folders" : "Items"))) {
                    Element stored = (Element) mStore.importNode(sent, true);
                    store(folder ? folders : items, stored, null, parent);
                    answerId(message(messages, name, "NoError"), folder, stored);
                }
                break;
            }
            case "UpdateFolder":
            case "UpdateItem": {
                boolean folder = name.equals("UpdateFolder");
                for (Element change : children(child(op, folder ? "FolderChanges" : "ItemChanges"))) {
                    Entry e = (folder ? folders : items).get(id(children(change).get(0)));
                    if (e == null || e.deleted) {
                        message(messages, name, folder ? "ErrorFolderNotFound" : "ErrorItemNotFound");
                        continue;
                    }
                    for (Element update : children(child(change, "Updates"))) {
                        List<Element> parts = children(update);
                        // Each field is matched by the element's local name once the FieldURI
                        // prefix is dropped. An update either replaces the whole element or, with
                        // no value element (as in DeleteItemField), removes it, so an append acts
                        // as a plain set.
                        String field = parts.get(0).getAttribute("FieldURI").replaceFirst("^\\w+:", "");
                        Element value = parts.size() > 1 ? children(parts.get(1)).get(0) : null;
                        Element old = child(e.element, value != null ? value.getLocalName() : field);
                        if (old != null)
                            e.element.removeChild(old);
                        if (value != null)
                            e.element.appendChild(mStore.importNode(value, true));
                    }
                    store(folder ? folders : items, e.element, id(children(change).get(0)), e.parent);
                    Element m = message(messages, name, "NoError");
                    answerId(m, folder, e.element);
                    if (!folder) {
                        // The sent ChangeKey and ConflictResolution are never checked, so a stale
                        // change key never conflicts here. Exchange can refuse such an update.
                        Element conflicts = list(m, "ConflictResults");
                        add(conflicts, "Count", "0");
                    }
                }
                break;
            }
            case "DeleteFolder":
            case "DeleteItem": {
                boolean folder = name.equals("DeleteFolder");
                for (Element idE : children(child(op, folder ? "FolderIds" : "ItemIds"))) {
                    Entry e = (folder ? folders : items).get(id(idE));
                    if (e == null || e.deleted) {
                        message(messages, name, folder ? "ErrorFolderNotFound" : "ErrorItemNotFound");
                        continue;
                    }
                    // DeleteType is ignored, so every delete here is a hard delete.
                    delete(e);
                    message(messages, name, "NoError");
                }
                break;
            }
            case "MoveItem": {
                String to = id(children(child(op, "ToFolderId")).get(0));
                for (Element idE : children(child(op, "ItemIds"))) {
                    Entry e = items.get(id(idE));
                    if (e == null || e.deleted) {
                        message(messages, name, "ErrorItemNotFound");
                        continue;
                    }
                    // The moved item keeps its id, whereas Exchange answers MoveItem with a new
                    // ItemId.
                    store(items, e.element, id(idE), to);
                    answerId(message(messages, name, "NoError"), false, e.element);
                }
                break;
            }
            case "SyncFolderHierarchy":
            case "SyncFolderItems": {
                boolean folder = name.equals("SyncFolderHierarchy");
                Element stateE = child(op, "SyncState");
                // The sync state is a plain decimal change counter here, where Exchange sends an
                // opaque base64 state.
                int state = stateE == null || stateE.getTextContent().isEmpty() ? 0 : Integer.parseInt(stateE.getTextContent());
                Element syncFolder = child(op, "SyncFolderId");
                String parent = syncFolder == null ? ROOT : id(children(syncFolder).get(0));
                Element m = message(messages, name, "NoError");
                Element newState = list(m, "SyncState");
                newState.setTextContent("" + mChange);
                // MaxChangesReturned is ignored: every change since the state comes in one answer,
                // always marked as the last in range. Exchange pages the changes.
                Element last = list(m, folder ? "IncludesLastFolderInRange" : "IncludesLastItemInRange");
                last.setTextContent("true");
                Element changes = list(m, "Changes");
                for (Map.Entry<String, Entry> me : (folder ? folders : items).entrySet()) {
                    Entry e = me.getValue();
                    if (e.change <= state || !parent.equals(e.parent) && !(folder && !me.getKey().equals(ROOT)))
                        continue;
                    if (e.deleted && e.created <= state) {
                        Element del = (Element) changes.appendChild(changes.getOwnerDocument().createElementNS(T, "t:Delete"));
                        del.appendChild(changes.getOwnerDocument().importNode(child(e.element, folder ? "FolderId" : "ItemId"), true));
                    } else if (!e.deleted) {
                        Element c = (Element) changes.appendChild(changes.getOwnerDocument()
                                .createElementNS(T, e.created > state ? "t:Create" : "t:Update"));
                        copy(c, e);
                    }
                }
                break;
            }
            default:
                message(messages, name, "ErrorInvalidOperation");
        }
    }
}

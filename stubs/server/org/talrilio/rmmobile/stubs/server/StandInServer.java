package org.talrilio.rmmobile.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * STAND-IN, not part of the app: a small replacement for the app maker's coring server, which
 * cannot be reached. It serves the two calls the app makes, on plain HTTP, under any base path:
 * <ul>
 * <li>GET  .../ref.php?unite=CODE : the unit referential, built from the data in Referentiel
 *      (read by PreSyncActivity / XmlReferentiel2Web). No unite parameter: 400.</li>
 * <li>POST .../upload.php, multipart/form-data with the parts "unite" (unit code), "xml" (the
 *      mission export written by GereXMLExportMission_*) and any number of "file" parts (the
 *      attached media and coring schemas, filename = base name). The XML is checked (well-formed,
 *      root unite whose unite_code is the unite part, a mission with a mission_name), every file
 *      the XML names (image_file, audio_file, video_file, schema) must have arrived, then the XML
 *      and the files are stored under dataDir/UNIT/mission_name/. Answer: 200 "OK", or 400/422
 *      "ERROR : reason" (text/plain).</li>
 * </ul>
 * By hand:
 *   javac -d /tmp/srv $(find stubs/server -name '*.java')
 *   java -cp /tmp/srv org.talrilio.rmmobile.stubs.server.StandInServer [port=8080] [dataDir=./stand-in-data]
 *   curl 'http://localhost:8080/ref.php?unite=abc'
 *   curl -F unite=ABC -F xml=@export.xml -F file=@photo.jpg http://localhost:8080/upload.php
 */
public class StandInServer
{
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_PARAM = Pattern.compile(";\\s*(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))", Pattern.CASE_INSENSITIVE);
    /** Elements of the mission export that name an uploaded file (by base name). */
    private static final String[] BALISES_FICHIER = {"image_file", "audio_file", "video_file", "schema"};

    private final Path dataDir;
    private HttpServer server;

    /** Refused request: HTTP status and reason. */
    private static class Refus extends Exception
    {
        private static final long serialVersionUID = 1L;
        final int status;

        Refus(int status, String reason)
        {
            super(reason);
            this.status = status;
        }
    }

    /** One part of a multipart body; filename is null for a text field. */
    private static class Part
    {
        String name;
        String filename;
        byte[] data;
    }

    public StandInServer(Path dataDir)
    {
        this.dataDir = dataDir;
    }

    /** Uploads go to a new temporary directory. */
    public StandInServer() throws IOException
    {
        this(Files.createTempDirectory("stand-in-data"));
    }

    /** Starts on port (0 = any free port) and returns the bound port. */
    public int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::traite);
        server.start();
        return getPort();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public Path getDataDir()
    {
        return dataDir;
    }

    /** Where an accepted upload of this unit and mission is stored. */
    public Path getMissionDir(String unite, String missionName)
    {
        return dataDir.resolve(nomSur(unite.trim().toUpperCase())).resolve(nomSur(missionName));
    }

    private void traite(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        int status;
        String type = "text/plain; charset=utf-8";
        String reponse;
        try
        {
            if (path.endsWith("/ref.php"))
            {
                reponse = referentiel(ex);
                type = "text/xml; charset=utf-8";
            }
            else if (path.endsWith("/upload.php"))
            {
                reponse = upload(ex);
            }
            else
            {
                throw new Refus(404, "unknown path " + path);
            }
            status = 200;
        }
        catch (Refus r)
        {
            status = r.status;
            reponse = "ERROR : " + r.getMessage();
        }
        catch (RuntimeException | IOException e)
        {
            status = 500;
            reponse = "ERROR : " + e;
        }
        System.out.println("stand-in server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status
            + (status == 200 && type.startsWith("text/xml") ? "" : " " + reponse));
        byte[] corps = reponse.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, corps.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(corps);
        }
    }

    private String referentiel(HttpExchange ex) throws Refus
    {
        if (!ex.getRequestMethod().equals("GET"))
        {
            throw new Refus(405, "ref.php takes GET");
        }
        String unite = null;
        String query = ex.getRequestURI().getQuery();
        for (String param : query == null ? new String[0] : query.split("&"))
        {
            if (param.startsWith("unite="))
            {
                unite = param.substring("unite=".length());
            }
        }
        if (unite == null || unite.trim().isEmpty())
        {
            throw new Refus(400, "missing parameter unite");
        }
        return Referentiel.toXml(unite);
    }

    private String upload(HttpExchange ex) throws Refus, IOException
    {
        if (!ex.getRequestMethod().equals("POST"))
        {
            throw new Refus(405, "upload.php takes POST");
        }
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = BOUNDARY.matcher(contentType);
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || !m.find())
        {
            throw new Refus(400, "not multipart/form-data with a boundary");
        }
        byte[] body;
        try (InputStream is = ex.getRequestBody())
        {
            body = is.readAllBytes();
        }

        String unitePart = null;
        Part xml = null;
        Map<String, byte[]> fichiers = new LinkedHashMap<>();
        for (Part p : parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2)))
        {
            if ("unite".equals(p.name))
            {
                unitePart = new String(p.data, StandardCharsets.UTF_8).trim();
            }
            else if ("xml".equals(p.name))
            {
                xml = p;
            }
            else if ("file".equals(p.name))
            {
                if (baseName(p.filename).isEmpty())
                {
                    throw new Refus(400, "file part without a filename");
                }
                fichiers.put(baseName(p.filename), p.data);
            }
            else
            {
                System.out.println("stand-in server: upload part ignored: name=" + p.name + " filename=" + p.filename);
            }
        }
        if (unitePart == null || unitePart.isEmpty())
        {
            throw new Refus(400, "missing part unite");
        }
        if (xml == null)
        {
            throw new Refus(400, "missing part xml");
        }
        String unite = Referentiel.codeConnu(unitePart);
        if (unite == null)
        {
            throw new Refus(422, "unknown unit " + unitePart);
        }

        Element racine;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            Document doc = db.parse(new ByteArrayInputStream(xml.data));
            racine = doc.getDocumentElement();
        }
        catch (Exception e)
        {
            throw new Refus(400, "bad XML: " + e.getMessage());
        }
        if (!racine.getNodeName().equals("unite"))
        {
            throw new Refus(422, "root element is " + racine.getNodeName() + ", not unite");
        }
        String codeXml = texte(enfant(racine, "unite_code"));
        if (!unite.equalsIgnoreCase(codeXml))
        {
            throw new Refus(422, "unit mismatch: part unite=" + unitePart + ", unite_code=" + codeXml);
        }
        Element mission = enfant(racine, "mission");
        String missionName = texte(mission == null ? null : enfant(mission, "mission_name"));
        if (missionName.isEmpty())
        {
            throw new Refus(422, "no mission with a mission_name");
        }

        // every file named by the XML must have arrived (compared on base name)
        Set<String> manquants = new LinkedHashSet<>();
        for (String balise : BALISES_FICHIER)
        {
            NodeList nl = racine.getElementsByTagName(balise);
            for (int i = 0; i < nl.getLength(); i++)
            {
                String nom = baseName(nl.item(i).getTextContent().trim());
                if (!nom.isEmpty() && !fichiers.containsKey(nom))
                {
                    manquants.add(nom);
                }
            }
        }
        if (!manquants.isEmpty())
        {
            throw new Refus(422, "missing file " + String.join(", ", manquants));
        }

        Path dir = getMissionDir(unite, missionName);
        Files.createDirectories(dir);
        String nomXml = xml.filename == null || baseName(xml.filename).isEmpty() ? "mission.xml" : nomSur(baseName(xml.filename));
        Files.write(dir.resolve(nomXml), xml.data);
        for (Map.Entry<String, byte[]> f : fichiers.entrySet())
        {
            Files.write(dir.resolve(nomSur(f.getKey())), f.getValue());
        }
        return "OK";
    }

    /** Splits a multipart/form-data body (RFC 7578) into its parts. */
    private static List<Part> parseMultipart(byte[] body, String boundary) throws Refus
    {
        // a CRLF is put in front so that the first delimiter looks like all the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'};

        List<Part> parts = new ArrayList<>();
        int pos = indexOf(data, delim, 0);
        while (pos >= 0)
        {
            int p = pos + delim.length;
            if (p + 1 < data.length && data[p] == '-' && data[p + 1] == '-')
            {
                return parts; // close delimiter
            }
            int debutEntetes = indexOf(data, crlf, p);
            if (debutEntetes < 0)
            {
                break;
            }
            debutEntetes += 2;
            int finEntetes = indexOf(data, new byte[] {'\r', '\n', '\r', '\n'}, debutEntetes - 2);
            if (finEntetes < 0)
            {
                break;
            }
            int debut = finEntetes + 4;
            int suivant = indexOf(data, delim, debut);
            if (suivant < 0)
            {
                break;
            }
            Part part = new Part();
            String entetes = new String(data, debutEntetes, Math.max(0, finEntetes - debutEntetes), StandardCharsets.UTF_8);
            for (String ligne : entetes.split("\r\n"))
            {
                if (ligne.toLowerCase().startsWith("content-disposition:"))
                {
                    Matcher dm = DISPOSITION_PARAM.matcher(ligne);
                    while (dm.find())
                    {
                        String val = dm.group(2) != null ? dm.group(2) : dm.group(3);
                        if (dm.group(1).equalsIgnoreCase("name"))
                        {
                            part.name = val;
                        }
                        else
                        {
                            part.filename = val;
                        }
                    }
                }
            }
            part.data = Arrays.copyOfRange(data, debut, suivant);
            parts.add(part);
            pos = suivant;
        }
        throw new Refus(400, "malformed multipart body");
    }

    private static int indexOf(byte[] data, byte[] motif, int depuis)
    {
        for (int i = Math.max(depuis, 0); i <= data.length - motif.length; i++)
        {
            int j = 0;
            while (j < motif.length && data[i + j] == motif[j])
            {
                j++;
            }
            if (j == motif.length)
            {
                return i;
            }
        }
        return -1;
    }

    private static Element enfant(Element parent, String nom)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && n.getNodeName().equals(nom))
            {
                return (Element) n;
            }
        }
        return null;
    }

    private static String texte(Element e)
    {
        return e == null ? "" : e.getTextContent().trim();
    }

    /** Last component of a path written with / or \. */
    private static String baseName(String nom)
    {
        if (nom == null)
        {
            return "";
        }
        return nom.substring(Math.max(nom.lastIndexOf('/'), nom.lastIndexOf('\\')) + 1);
    }

    /** A name usable as one file or folder name whatever the locale: ASCII, accents dropped ("Été" gives "Ete"). */
    private static String nomSur(String nom)
    {
        String s = Normalizer.normalize(nom, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
            .replaceAll("[^\\x20-\\x7E]|[\\\\/:*?\"<>|]", "_");
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stand-in-data").toAbsolutePath();
        StandInServer s = new StandInServer(dir);
        s.start(port);
        System.out.println("stand-in server: http://localhost:" + s.getPort() + "/ref.php?unite=ABC and /upload.php, uploads in " + dir);
    }
}

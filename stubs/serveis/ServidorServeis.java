// Stand-in for the outside services: signatures (/signatura), S@rcat (/sarcat), and plain stand-ins for the
// renderer (/conversor) and VALID (/valid). Form fields in, text out, one request at a time; a refusal is an
// error status with its message. Documents are served at /documents/<id>.
package serveis;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import org.springframework.util.StreamUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorServeis {

    private static final Pattern SEGELL = Pattern.compile("<Segell Id=\"(.*)\" Hash=\"(.*)\">(.*)</Segell>");

    private final Properties taules = new Properties();
    private final Map<String, byte[]> documents = new HashMap<>();
    private final Map<String, String> csvs = new HashMap<>(), assentaments = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Integer> comptadors = new HashMap<>();
    private KeyPair claus;
    private String url;

    /** Serves on the port serveis.port, then runs the main class named in the arguments (the EJB host). */
    public static void main(String[] args) throws Exception {
	new ServidorServeis().inicia(Integer.getInteger("serveis.port", 8090));
	if (args.length > 0) {
	    Class.forName(args[0]).getMethod("main", String[].class).invoke(null,
		    (Object) Arrays.copyOfRange(args, 1, args.length));
	}
    }

    public int inicia(int port) throws Exception {
	taules.load(new InputStreamReader(new FileInputStream("stubs/taules.properties"), UTF_8));
	claus = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	url = "http://localhost:" + server.getAddress().getPort();
	server.createContext("/", ex -> {
	    int status = 400;
	    byte[] resposta;
	    try {
		Map<String, String> camps = new HashMap<>();
		for (String camp : StreamUtils.copyToString(ex.getRequestBody(), UTF_8).split("&")) {
		    String[] cv = camp.split("=", 2);
		    if (cv.length == 2) {
			camps.put(URLDecoder.decode(cv[0], "UTF-8"), URLDecoder.decode(cv[1], "UTF-8"));
		    }
		}
		resposta = respon(ex.getRequestURI().getPath(), camps);
		status = 200;
	    } catch (Exception e) {
		resposta = String.valueOf(e.getMessage()).getBytes(UTF_8);
	    }
	    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
	    ex.sendResponseHeaders(status, resposta.length);
	    ex.getResponseBody().write(resposta);
	    ex.close();
	});
	server.start();
	return server.getAddress().getPort();
    }

    private byte[] respon(String ruta, Map<String, String> camps) throws Exception {
	if (ruta.startsWith("/documents/")) {
	    return troba(documents.get(ruta.substring(11)), "Document desconegut");
	}
	String text;
	switch (ruta) {
	case "/signatura/digitalitzacio":
	    obligatori(camps, "usuariDocument");
	    text = desa(bytes(camps, "document"));
	    break;
	case "/signatura/copia":
	    text = "CSV" + documents.size();
	    csvs.put(text, desa(bytes(camps, "document")));
	    if (camps.containsKey("signatura")) {
		documents.put(text, bytes(camps, "signatura"));
	    }
	    break;
	case "/signatura/csv":
	    text = troba(csvs.get(camps.get("csv")), "CSV desconegut");
	    break;
	case "/signatura/segell":
	    String id = obligatori(camps, "idSignatura") + "\" Hash=\""
		    + base64(MessageDigest.getInstance("SHA-256").digest(bytes(camps, "document")));
	    text = "<Segell Id=\"" + id + "\">" + base64(signa(id)) + "</Segell>";
	    break;
	case "/signatura/validacio":
	    Matcher segell = SEGELL.matcher(new String(bytes(camps, "signatura"), UTF_8));
	    if (!segell.matches()) {
		throw new IllegalArgumentException("No és un segell");
	    }
	    Signature verificador = Signature.getInstance("SHA256withRSA");
	    verificador.initVerify(claus.getPublic());
	    verificador.update((segell.group(1) + "\" Hash=\"" + segell.group(2)).getBytes(UTF_8));
	    text = !verificador.verify(Base64.getDecoder().decode(segell.group(3))) ? "INVALID: segell alterat"
		    : !segell.group(2).equals(camps.get("hash")) ? "INVALID: segell d'un altre document"
		    : "VALID: segell " + segell.group(1);
	    break;
	case "/conversor":
	    text = "plantilla=" + obligatori(camps, "plantilla");
	    for (Map.Entry<String, String> camp : camps.entrySet()) {
		if (!camp.getKey().matches("plantilla|document")) {
		    text += "\n" + camp.getKey().replace("parametre.", "") + "=" + camp.getValue();
		}
	    }
	    text = desa((text + "\n\n" + new String(bytes(camps, "document"), UTF_8)).getBytes(UTF_8));
	    break;
	case "/valid/init":
	    text = UUID.randomUUID().toString();
	    sessions.put(text, "");
	    break;
	case "/valid/start":
	    troba(sessions.get(camps.get("token")), "Token desconegut");
	    String[] noms = camps.get("noms").split(","), hashes = camps.get("hashes").split(",");
	    for (int i = 0; i < noms.length; i++) {
		sessions.put(camps.get("token") + "/" + noms[i],
			"OK\n" + base64(signa(hashes[i])) + "\n" + camps.get("signatureMode"));
	    }
	    text = url + "/valid/signar?token=" + camps.get("token");
	    break;
	case "/valid/signature":
	    troba(sessions.get(camps.get("token")), "Token desconegut");
	    text = troba(sessions.get(camps.get("token") + "/" + camps.get("nom")), "Document desconegut");
	    break;
	case "/sarcat/alta":
	    troba(taules.getProperty("UR." + camps.get("ur")), "Unitat de registre desconeguda");
	    String any = "" + Calendar.getInstance().get(Calendar.YEAR);
	    String clau = camps.get("tipus") + "/" + camps.get("ur") + "/" + any;
	    String extracte = obligatori(camps, "extracte");
	    int num = comptadors.merge(clau, 1, Integer::sum);
	    assentaments.put(clau + "/" + num, new Date() + "\n" + extracte);
	    text = any + "\n" + num;
	    break;
	case "/sarcat/consulta":
	    text = troba(assentaments.get(camps.get("tipus") + "/" + camps.get("ur") + "/" + camps.get("any") + "/"
		    + camps.get("num")), "Assentament desconegut");
	    break;
	case "/sarcat/taula":
	    troba(taules.getProperty("UR." + camps.get("urUsuari")), "Unitat de l'usuari desconeguda");
	    text = troba(taules.getProperty(camps.get("taula") + "." + camps.get("codi")), "Codi desconegut");
	    break;
	default:
	    throw new IllegalArgumentException("Servei desconegut: " + ruta);
	}
	return text.getBytes(UTF_8);
    }

    private String desa(byte[] doc) {
	String id = UUID.randomUUID().toString();
	documents.put(id, doc);
	return url + "/documents/" + id;
    }

    private byte[] signa(String dades) throws GeneralSecurityException {
	Signature signador = Signature.getInstance("SHA256withRSA");
	signador.initSign(claus.getPrivate());
	signador.update(dades.getBytes(UTF_8));
	return signador.sign();
    }

    private static String obligatori(Map<String, String> camps, String nom) {
	String valor = camps.getOrDefault(nom, "").trim();
	return troba(valor.isEmpty() ? null : valor, "El camp " + nom + " és obligatori");
    }

    private static byte[] bytes(Map<String, String> camps, String nom) {
	return Base64.getDecoder().decode(obligatori(camps, nom));
    }

    private static String base64(byte[] dades) {
	return Base64.getEncoder().encodeToString(dades);
    }

    private static <T> T troba(T valor, String error) {
	if (valor == null) {
	    throw new IllegalArgumentException(error);
	}
	return valor;
    }
}

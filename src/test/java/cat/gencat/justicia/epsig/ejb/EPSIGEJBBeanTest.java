/*
 * Integration test that starts the local HTTP services on a free port and points every epsig
 * service URL and the shared folder at them through system properties. It seeds two small files
 * and boots one embeddable EJB container for the whole class. Each test gets EPSIGEJBRemote
 * injected and drives bean operations end to end, downloading any returned document URLs to
 * compare their contents. The properties are set before the container is created so that the beans
 * built inside it can read them.
 */
package cat.gencat.justicia.epsig.ejb;

import static org.junit.Assert.*;

import cat.gencat.justicia.epsig.model.xmlbeans.*;

import java.nio.file.*;
import java.time.Year;

import javax.ejb.EJB;
import javax.ejb.embeddable.EJBContainer;

import org.junit.*;
import org.springframework.web.client.RestTemplate;

import serveis.ServidorServeis;

public class EPSIGEJBBeanTest {

    private static EJBContainer container;
    /**
     * The temporary folder is also used to build the expected path of written files.
     */
    private static Path shared;

    @EJB
    private EPSIGEJBRemote epsig;

    @BeforeClass
    public static void start() throws Exception {
	// Port 0 lets the system choose a free port, and inicia answers the port it bound.
	String serveis = "http://localhost:" + new ServidorServeis().inicia(0) + "/";
	// These names must match the property keys the BC classes read, such as epsig.valid.url.
	for (String servei : new String[] { "signatura", "conversor", "valid", "sarcat" }) {
	    System.setProperty("epsig." + servei + ".url", serveis + servei);
	}
	shared = Files.createTempDirectory("shared");
	System.setProperty("epsig.sharedFolder", shared.toString());
	// The contents "acta" and "annex" are what the download assertions compare against.
	Files.write(shared.resolve("acta.pdf"), "acta".getBytes());
	Files.write(shared.resolve("annex.pdf"), "annex".getBytes());
	container = EJBContainer.createEJBContainer();
    }

    @Before
    public void inject() throws Exception {
	// Binding the test instance under "inject" asks the container to fill the @EJB field. This
	// runs before every test because JUnit builds a new instance for each test method.
	container.getContext().bind("inject", this);
    }

    private static String descarrega(String url) {
	return new RestTemplate().getForObject(url, String.class);
    }

    @Test
    public void testAnswersServerDate() {
	// Only the ending is checked: the answer must end with the current year as text.
	assertTrue(epsig.test().endsWith("" + Year.now()));
    }

    @Test
    public void digitalitzacioWithAndWithoutCopy() {
	PeticioDigitalitzacio p = PeticioDigitalitzacio.Factory.newInstance();
	p.setNomDocOrigen("acta.pdf");
	p.setUsuariAcaramentDocument("1");
	// Success is expected as code "0", and the digitised URL must serve the original bytes back.
	RetornDigitalitzacio r = epsig.digitalitzacioDoc(p);
	assertEquals("0", r.getCodiResultat());
	assertEquals("acta", descarrega(r.getUrlDocumentDigitalitzacio()));
	// Once a copy is requested, the response must also carry a copy URL with the same content.
	p.setGenerarCopiaAutentica(true);
	assertEquals("acta", descarrega(epsig.digitalitzacioDoc(p).getUrlDocumentCopia()));
	// A name absent from the shared folder must come back as code -1, with the shared-folder error
	// key as the result instead of a thrown exception.
	p.setNomDocOrigen("cap.pdf");
	r = epsig.digitalitzacioDoc(p);
	assertEquals("-1", r.getCodiResultat());
	assertEquals("epsig.error.sharedFolder", r.getResultat());
    }

    @Test
    public void copiaAutenticaIsFoundByItsCsv() {
	PeticioCopiaAutentica p = PeticioCopiaAutentica.Factory.newInstance();
	p.setNomDocOrigen("acta.pdf");
	p.setNomDocSignatura("annex.pdf");
	// Round trip: the CSV answered by copiaAutentica must lead back to a copy whose content is the
	// original document.
	assertEquals("acta", descarrega(epsig.consultaCSV(epsig.copiaAutentica(p).getCsv()).getUrlDocumentCopia()));
	// CSV0 is expected to be unknown and to give code -1.
	assertEquals("-1", epsig.consultaCSV("CSV0").getCodiResultat());
    }

    @Test
    public void segellValidatesOnlyAgainstItsDocument() {
	PeticioSignaSegell p = PeticioSignaSegell.Factory.newInstance();
	p.setNomFitxerOrigen("acta.pdf");
	p.setIdSignatura("organ");
	// The seal is expected to be written to the shared folder as signatura_ plus the source base
	// name with an .xml extension, and its path is what comes back.
	assertEquals(shared.resolve("signatura_acta.xml").toString(), epsig.signaSegellOrgan(p).getUrlDocumentSignat());
	PeticioValidaSignatura v = PeticioValidaSignatura.Factory.newInstance();
	v.setNomFitxerSignatura("signatura_acta.xml");
	v.setNomFitxerOrigen("acta.pdf");
	// Checked against its own source, the seal must give a VALID ticket naming the seal id
	// "organ". Checked against annex.pdf, the same seal must be refused because the document hash
	// differs.
	assertEquals("VALID: segell organ", new String(epsig.validaSignatura(v).getTiquetSignatura()));
	v.setNomFitxerOrigen("annex.pdf");
	assertTrue(new String(epsig.validaSignatura(v).getTiquetSignatura()).startsWith("INVALID"));
    }

    @Test
    public void convertirPassesItsParameters() {
	PeticioConvertir p = PeticioConvertir.Factory.newInstance();
	p.setNomFitxerOrigen("acta.pdf");
	p.setNomPlantilla("resolucio");
	Parametres parametres = p.addNewParametres();
	// Two parameters, jutjat and data, with values jutjat1 and data1, must reappear as key=value
	// lines in the converted text.
	for (String clau : new String[] { "jutjat", "data" }) {
	    ParametreDocument1 parametre = parametres.addNewParametre();
	    parametre.setClau(clau);
	    parametre.setText(clau + "1");
	}
	String convertit = descarrega(epsig.convertir(p).getRutafitxerConvertit());
	assertTrue(convertit, convertit.contains("jutjat=jutjat1") && convertit.contains("data=data1"));
	// A missing source must give code -1 rather than an exception.
	p.setNomFitxerOrigen("cap.pdf");
	assertEquals("-1", epsig.convertir(p).getCodiResultat());
    }

    @Test
    public void validSessionSignsEachDocument() {
	PeticioValid p = PeticioValid.Factory.newInstance();
	p.setNomsDocsSignar("acta.pdf,annex.pdf");
	p.setHashAlgorithm("SHA-256");
	p.setSignatureMode("PADES");
	// One call runs init and start. The token it returns must then give annex.pdf status OK and
	// type PADES, which is the signature mode sent.
	RetornValid signatura = epsig.getSignature("annex.pdf", epsig.initStartValid(p).getToken());
	assertEquals("OK", signatura.getStatus());
	assertEquals("PADES", signatura.getType());
	// An unknown token is expected to surface as the service's own message in the result.
	assertEquals("Token desconegut", epsig.getSignature("annex.pdf", "x").getResult());
	// One missing file must make the whole start fail, giving result KO and no token.
	p.setNomsDocsSignar("acta.pdf,cap.pdf");
	RetornValid r = epsig.initStartValid(p);
	assertEquals("KO", r.getResult());
	assertNull(r.getToken());
    }

    @Test
    public void assentamentAndTaulaMestre() {
	PeticioAltaAssentament p = PeticioAltaAssentament.Factory.newInstance();
	p.setTipusAssentament("E");
	p.setCodiURPK("URJ01");
	p.setExtracte("Demanda");
	// The year and number answered by registration are the key the lookup uses.
	RetornAltaAssentament alta = epsig.altaAssentament(p);
	PeticioConsultaAssentament c = PeticioConsultaAssentament.Factory.newInstance();
	c.setTipusAssentament("E");
	c.setAnyPK(alta.getAnyPK());
	c.setNumPK(alta.getNumPK());
	c.setCodiURPK("URJ01");
	assertEquals("Demanda", epsig.consultaAssentament(c).getExtracte());
	// An empty extract must be refused, with the service's message after a fixed S@rcat prefix.
	p.setExtracte("");
	assertEquals("Error registrant a S@rcat: El camp extracte és obligatori", epsig.altaAssentament(p).getResultat());
	// TIPUS with code E must resolve to its description, while the unknown code X must give -1.
	assertEquals("Entrada", epsig.consultaTaulaMestre("TIPUS", "E", "URJ01").getDescripcio());
	assertEquals(-1, epsig.consultaTaulaMestre("TIPUS", "X", "URJ01").getCodiResultat());
    }
}

/*
 * Wraps three S@rcat registry calls: register an entry, read one back, and look up a master-table
 * description. Each call is a form post through ServeiExtern.crida whose plain-text reply is
 * parsed into the matching XMLBeans result with result code 0. Refusals and connection failures
 * surface as JusticiaBusinessException keyed epsig.error.sarcat. The year and number answered by
 * registration are the key a later consultation takes.
 */
package cat.gencat.justicia.epsig.bc;

import cat.gencat.justicia.epsig.model.xmlbeans.PeticioAltaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornAltaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornConsultaAssentament;
import cat.gencat.justicia.epsig.model.xmlbeans.RetornTaulaMestre;
import cat.gencat.justicia.utils.exception.JusticiaBusinessException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** Entries and master tables of the S@rcat registry. */
@Component
public class SarcatBC {

    private static final String ERROR_SARCAT = "epsig.error.sarcat";

    @Value("${epsig.sarcat.url:http://localhost:8090/sarcat}")
    private String url;

    public RetornAltaAssentament insertaAssentament(PeticioAltaAssentament p) throws JusticiaBusinessException {
	// The reply must hold the year on its first line and the number on its second, so "12\n7"
	// gives year 12 and number 7. Fewer lines throw ArrayIndexOutOfBoundsException and non-digit
	// lines throw NumberFormatException, neither wrapped in the business exception.
	String[] clau = ServeiExtern.crida(url + "/alta", ERROR_SARCAT, "tipus", p.getTipusAssentament(), "ur",
		p.getCodiURPK(), "extracte", p.getExtracte()).split("\n");
	RetornAltaAssentament r = RetornAltaAssentament.Factory.newInstance();
	r.setAnyPK(Integer.parseInt(clau[0]));
	r.setNumPK(Integer.parseInt(clau[1]));
	r.setCodiResultat(0);
	return r;
    }

    public RetornConsultaAssentament consultaAssentament(String tipus, int any, int num, String codiUR)
	    throws JusticiaBusinessException {
	// A limit of 2 splits only at the first newline, so the date is the first line and the extract
	// keeps any newlines of its own. A reply without a newline leaves one element, and reading the
	// extract then throws.
	String[] assentament = ServeiExtern.crida(url + "/consulta", ERROR_SARCAT, "tipus", tipus, "any",
		"" + any, "num", "" + num, "ur", codiUR).split("\n", 2);
	RetornConsultaAssentament r = RetornConsultaAssentament.Factory.newInstance();
	r.setDataAssentament(assentament[0]);
	r.setExtracte(assentament[1]);
	r.setCodiResultat(0);
	return r;
    }

    public RetornTaulaMestre consultaTaulaMestre(String idTaula, String codi, String urUsuari)
	    throws JusticiaBusinessException {
	RetornTaulaMestre r = RetornTaulaMestre.Factory.newInstance();
	// The whole reply text, newlines included, becomes the description.
	r.setDescripcio(ServeiExtern.crida(url + "/taula", ERROR_SARCAT, "taula", idTaula, "codi", codi, "urUsuari",
		urUsuari));
	r.setCodiResultat(0);
	return r;
    }
}

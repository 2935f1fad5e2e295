package la.droid.qr.comun;

import static org.junit.Assert.assertEquals;

import la.droid.lib.comun.NumericEntityUnescaper;

import org.junit.Test;

public class TranslatorTest {

    @Test
    public void aggregateTriesEachTranslatorInOrder() {
        CharSequenceTranslator translator = new LookupTranslator(
                new String[][]{{"&amp;", "&"}, {"&lt;", "<"}}).with(new OctalUnescaper());

        assertEquals("a & <b> A\u0007", translator.translate("a &amp; &lt;b> \\101\\7"));
    }

    @Test
    public void numericEntitiesAndTheirSemicolonOption() {
        assertEquals("AB\uD83D\uDE00", new NumericEntityUnescaper().translate("&#65;&#x42;&#x1F600;"));
        assertEquals("&#65", new NumericEntityUnescaper().translate("&#65"));
        assertEquals("A", new NumericEntityUnescaper(NumericEntityUnescaper.OPTION.semiColonOptional)
                .translate("&#65"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void missingSemicolonIsAnErrorWhenAsked() {
        new NumericEntityUnescaper(NumericEntityUnescaper.OPTION.errorIfNoSemiColon).translate("&#65 ");
    }
}

package com.zennevex.plugins.confluence.macros;

import com.atlassian.confluence.ConfluenceHost;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.plugins.osgi.javaconfig.OsgiServices;
import com.zennevex.plugins.confluence.macros.api.MyPluginComponent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AdvancedTableFormatMacrosTest {

    private static final String TABLE = "advanced-table-format";
    private static final String CELL = "advanced-table-format-cell";
    /**
     * Complete key (plugin key:module key) that the table macro must require and that
     * atlassian-plugin.xml must declare as a web-resource.
     */
    private static final String RESOURCES = "com.zennevex.plugins.confluence.macros:macros-resources";

    private static ConfluenceHost confluence;

    /**
     * One host serves every test, so its OSGi registry and Spring context are shared; render
     * clears the recorded resources on each call.
     */
    @BeforeClass
    public static void startConfluence() throws Exception {
        confluence = new ConfluenceHost();
    }

    /**
     * Pairs keysAndValues as name then value, so ("ID", "prices") gives {ID=prices}; an odd count
     * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static String render(String macro, String body, String... keysAndValues) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return confluence.render(macro, parameters, body);
    }

    @Test
    public void tableMacroStylesItsIdAndFormatsCells() throws Exception {
        String html = render(TABLE,
                "<table><tbody><tr><th>1234.5</th><th>12/25/2026</th></tr><tr><td>1234.5</td><td>12/25/2026</td></tr></tbody></table>",
                "ID", "prices", "FormatAsCurrency", "true", "CellPadding", "4px", "RowBackgroundColorEven", "White");

        assertTrue(html, html.contains("#prices td { \n  height: 1px; \n  padding: 4px;"));
        assertTrue(html, html.contains("#prices tr:nth-child(even){background-color: White;}"));
        assertTrue(html, html.contains("<div id=\"prices\">"));
        assertTrue(html, html.contains("<th>1234.5</th>") && html.contains("<th>12/25/2026</th>"));
        // Header cells stay unchanged while data cells are formatted: 1234.5 becomes $1,234.50,
        // and 12/25/2026 becomes 25-12-2026 when no DateFormatStr is given.
        assertTrue(html, html.contains("<td>$1,234.50</td>") && html.contains("<td>25-12-2026</td>"));
        assertEquals(Set.of(RESOURCES), confluence.getRequiredResources());
        assertTrue(confluence.declaresWebResource(RESOURCES));
    }

    @Test
    public void cellMacroFormatsTextOrParagraphAndRefusesOtherMarkup() throws Exception {
        String html = render(CELL, "<p>Paid 1234.5 on 12/25/2026</p>", "BackgroundColor", "Yellow", "FormatAsCurrency", "true");

        assertTrue(html, html.startsWith("<div style=\" background: Yellow; \" >"));
        assertTrue(html, html.contains("<p>Paid $1,234.50 on 25-12-2026</p>"));
        // Plain text with no BackgroundColor comes back as the formatted text alone, with no
        // wrapping div.
        assertEquals("$1,234.50 25-12-2026", render(CELL, "1234.5 12/25/2026", "FormatAsCurrency", "true"));
        html = render(CELL, "1234.5 12/25/2026", "BackgroundColor", "Yellow", "FormatAsCurrency", "true", "DateFormatStr", "dd/MM/yyyy");
        assertTrue(html, html.contains("$1,234.50 25/12/2026"));
        assertEquals("a &lt;b&gt; $1,234.50", render(CELL, "a &lt;b&gt; 1234.5", "FormatAsCurrency", "true"));
        html = render(CELL, "<p>one</p><p>two</p>");
        assertTrue(html, html.contains("<p>one</p>") && html.contains("<p>two</p>"));
        assertThrows(MacroExecutionException.class, () -> render(CELL, "<table><tr><td>1</td></tr></table>"));
    }

    @Test
    public void myPluginComponentIsExportedForOtherPlugins() {
        MyPluginComponent component = OsgiServices.importOsgiService(MyPluginComponent.class);

        assertEquals("myComponent:" + ConfluenceHost.DISPLAY_NAME, component.getName());
    }

    @Test
    public void parametersAreCleanedOfCssBreakingCharactersOrFallBackToDefaults() throws Exception {
        String html = render(TABLE, "<table><tr><td>x</td></tr></table>",
                "ID", "p\"><script>{x;}", "TableWidth", "  ", "HeaderBorderColor", "");
        // Quotes, angle brackets, braces and the semicolon are dropped from the ID, leaving
        // pscriptx; the blank TableWidth falls back to 100% and the empty HeaderBorderColor to
        // Black.
        assertTrue(html, html.contains("#pscriptx table { \n  border-collapse: collapse; \n  width: 100%;"));
        assertTrue(html, html.contains("border: 1px solid Black;"));
        assertFalse(html, html.contains("<script>"));

        html = render(CELL, "<p>x</p>", "BackgroundColor", "red;}</style><script>");
        // Slashes survive the cleaning, so red;}</style><script> becomes red/stylescript.
        assertTrue(html, html.startsWith("<div style=\" background: red/stylescript; \" >"));
    }

    @Test
    public void dollarSignsAndOtherWordsInTheBodyAreKept() throws Exception {
        String html = render(TABLE, "<table><tr><td>$id costs $5 or 3 $body</td></tr></table>", "FormatAsCurrency", "true");

        // Only the bare 3 is treated as an amount; $5 and the words after dollar signs are left as
        // written.
        assertTrue(html, html.contains("<td>$id costs $5 or $3.00 $body</td>"));
    }

    @Test
    public void amountsAreInDollarsAndOnlyWholeValidDatesAreFormattedOnce() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a German default locale 1234.5 would group as 1.234,50, so expecting $1,234.50
        // shows the amount ignores the default locale; finally restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("$1,234.50", render(CELL, "1234.5", "FormatAsCurrency", "true"));
        } finally {
            Locale.setDefault(locale);
        }
        // Without FormatAsCurrency the text is unchanged: neither the date followed by a comma nor
        // the impossible February 30 is reformatted.
        assertEquals("due 12/25/2026, or 02/30/2026", render(CELL, "due 12/25/2026, or 02/30/2026"));
        String html = render(TABLE, "<table><tr><td><p>05/12/2026</p></td></tr></table>", "DateFormatStr", "dd/MM/yyyy");
        // 05/12/2026 is read as month/day (May 12) and written once as 12/05/2026, not read again
        // and swapped back.
        assertTrue(html, html.contains("<p>12/05/2026</p>"));
    }
}

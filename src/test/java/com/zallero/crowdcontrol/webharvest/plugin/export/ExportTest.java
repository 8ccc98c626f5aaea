/*
 * Tests the export element and the release element. export gathers single-column values and
 * multi-column lists into records and stores the resulting JSON in exportResult, and release sets
 * releaseDate. LISTS is a shared prefix that defines three lists for the exports to read: people
 * as dto objects, cities as maps and codes from templates. Records are built per list position
 * across all multi-columns, and each record gets the single-column values.
 */
package com.zallero.crowdcontrol.webharvest.plugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;
import standin.Bots;

class ExportTest {

    /**
     * bob's value is null, and the lists hold two people, one city and three codes. These
     * differing lengths decide how many records and keys the first test expects.
     */
    private static final String LISTS = "<script><![CDATA[ people = new ArrayList();"
            + " people.add(new com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemValueDto(\"ann\", \"a@x.org\"));"
            + " people.add(new com.zallero.crowdcontrol.webharvest.HitSubmissionDataItemValueDto(\"bob\", null));"
            + " cities = new ArrayList(); m = new HashMap(); m.put(\"city\", \"Oslo\"); cities.add(m); ]]></script>"
            + "<var-def name='codes'><list><template>c1</template><template>c2</template><template>c3</template></list></var-def>";

    @Test
    void exportMakesOneRecordPerListPositionWithTheSingleValuesInEach() {
        // export-columns chooses and orders the keys, so internal is dropped, and hit reads the
        // aws hit id given as run.aws_hit_id. The longest list, codes, yields three records. A
        // position a shorter list lacks gets no key, while bob's null value shows as an empty
        // string, and 'yes' counts as true like 'true'.
        Scraper scraper = Bots.run(LISTS
                + "<export include-original-data='true' send-to-external-connector='yes' export-columns='name, code,email,upper,city,source,hit'>"
                + "<single-column name='source' value='web'/><single-column name='internal' value='dropped'/>"
                + "<single-column name='hit'><template>${item.getSubmission().getAwsHitId()}</template></single-column>"
                + "<multi-column list='${people}' split-results='true'><put-to-column-getter name='name' property='name'/>"
                + "<put-to-column-method name='email' method='getValue'/>"
                + "<put-to-plugin-method-chain name='upper' method-chain='getName().toUpperCase()'/></multi-column>"
                + "<multi-column list='${cities}'><put-to-column-getter name='city' property='city'/></multi-column>"
                + "<multi-column list='${codes}'><put-to-column name='code'/></multi-column></export>", "run.aws_hit_id=77");
        assertEquals("{\"records\":[{\"name\":\"ann\",\"code\":\"c1\",\"email\":\"a@x.org\",\"upper\":\"ANN\",\"city\":\"Oslo\",\"source\":\"web\",\"hit\":\"77\"},"
                + "{\"name\":\"bob\",\"code\":\"c2\",\"email\":\"\",\"upper\":\"BOB\",\"source\":\"web\",\"hit\":\"77\"},"
                + "{\"code\":\"c3\",\"source\":\"web\",\"hit\":\"77\"}],"
                + "\"includeOriginalData\":true,\"splitResults\":true,\"sendResultToExternalConnector\":true}", Bots.var(scraper, "exportResult"));
    }

    @Test
    void singleValuesMakeARecordANameLivesInOneKindOfColumnAndEachExportStartsClean() {
        Scraper scraper = Bots.run(LISTS
                + "<export include-original-data='true' send-to-external-connector='true'><single-column name='s' value='1'/></export>"
                + "<var-def name='first'><var name='exportResult'/></var-def>"
                + "<export include-original-data='true'><single-column name='a' value='single'/>"
                + "<multi-column list='${people}'><put-to-column-method name='a' method='getName'/><put-to-column name='b'/>"
                + "<put-to-column-getter name='missing' property='nothing'/></multi-column>"
                + "<single-column name='b' value='last'/></export>", "run.schema_based=true");
        // With run.schema_based=true set, includeOriginalData comes out false although the
        // attribute says true. The first export, with only a single column, still yields one
        // record.
        assertEquals("{\"records\":[{\"s\":\"1\"}],\"includeOriginalData\":false,\"splitResults\":false,"
                + "\"sendResultToExternalConnector\":true}", Bots.var(scraper, "first"));
        // A name keeps only its last-declared kind of column: a comes from the list, overriding
        // the earlier single value, and b from the later single value. A getter for an absent
        // property gives an empty string, and nothing from the first export carries over.
        assertEquals("{\"records\":[{\"a\":\"ann\",\"missing\":\"\",\"b\":\"last\"},{\"a\":\"bob\",\"missing\":\"\",\"b\":\"last\"}],"
                + "\"includeOriginalData\":false,\"splitResults\":false,\"sendResultToExternalConnector\":false}", Bots.var(scraper, "exportResult"));
    }

    @Test
    void aListThatIsNotExactlyOneExpressionAndColumnsOutsideTheirParentsAreRefused() {
        // A list attribute must be exactly one ${...} with nothing before or after, and each of
        // these variants is refused with an Incorrect format of EL message.
        for (String list : new String[] {"x${codes}", "${codes}x", "}${codes}", "codes"}) {
            PluginException e = assertThrows(PluginException.class, () -> Bots.run(LISTS + "<export include-original-data='no'>"
                    + "<multi-column list='" + list + "'><put-to-column name='a'/></multi-column></export>"));
            assertTrue(e.getMessage().contains("Incorrect format of EL"), e.getMessage());
        }
        // A multi-column outside export, and a put-to-column directly under export instead of
        // inside a multi-column, are both refused.
        assertThrows(PluginException.class, () -> Bots.run(LISTS + "<multi-column list='${codes}'><put-to-column name='a'/></multi-column>"));
        assertThrows(PluginException.class, () -> Bots.run("<export include-original-data='no'><put-to-column name='a'/></export>"));
    }

    @Test
    void releaseDefinesTheReleaseDateThatManySecondsAheadAndSixtyWhenTheTimeIsBlank() {
        long before = System.currentTimeMillis();
        // ${""} evaluates to an empty time, which falls back to 60 seconds. The first releaseDate
        // is copied into first before the second release overwrites it.
        Scraper scraper = Bots.run("<release time-in-seconds='30'/><var-def name='first'><var name='releaseDate'/></var-def>"
                + "<release time-in-seconds='${\"\"}'/>");
        long after = System.currentTimeMillis();
        long first = ((Date) scraper.getContext().getVar("first").getWrappedObject()).getTime();
        long second = ((Date) scraper.getContext().getVar("releaseDate").getWrappedObject()).getTime();
        // The expected dates are bounded by clock readings taken before and after the run, so the
        // check holds however long the run takes.
        assertTrue(first >= before + 30_000 && first <= after + 30_000);
        assertTrue(second >= before + 60_000 && second <= after + 60_000);
    }
}

package com.zallero.crowdcontrol.webharvest.plugin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.webharvest.exception.PluginException;
import org.webharvest.runtime.Scraper;

import standin.Bots;

class SecretsVaultTest {

    private static final String PUT = "<var-def name='put'><secrets-vault-put alias='db' key='user' value='pw'/></var-def>";

    @Test
    void putThenGetKeepsEachFetchedEntryInSecureEntryMap() {
        Scraper scraper = Bots.run(PUT + "<secrets-vault-put alias='mail' key='me' value='m'/>"
                + "<secrets-vault-get alias='db'/><secrets-vault-get alias='mail'/>");
        assertEquals("true", Bots.var(scraper, "put"));
        String entries = Bots.var(scraper, "secureEntryMap");
        assertTrue(entries.startsWith("{\"mail\":{\"alias\":\"mail\",\"key\":\"me\",\"value\":\"m\",\"lastUpdateDate\":"), entries);
        assertTrue(entries.contains("\"db\":{\"alias\":\"db\",\"key\":\"user\",\"value\":\"pw\",\"lastUpdateDate\":"), entries);
    }

    @Test
    void updateReplacesTheEntry() {
        Scraper scraper = Bots.run(PUT + "<var-def name='updated'><secrets-vault-update alias='db' key='admin' value='pw2'/></var-def>"
                + "<secrets-vault-get alias='db'/>");
        assertEquals("true", Bots.var(scraper, "updated"));
        assertTrue(Bots.var(scraper, "secureEntryMap").startsWith("{\"db\":{\"alias\":\"db\",\"key\":\"admin\",\"value\":\"pw2\","));
    }

    @Test
    void resetClearsTheValueAndKeepsTheKey() {
        Scraper scraper = Bots.run(PUT + "<var-def name='reset'><secrets-vault-reset alias='db'/></var-def><secrets-vault-get alias='db'/>");
        assertEquals("true", Bots.var(scraper, "reset"));
        assertTrue(Bots.var(scraper, "secureEntryMap").startsWith("{\"db\":{\"alias\":\"db\",\"key\":\"user\",\"lastUpdateDate\":"));
    }

    @Test
    void deleteRemovesTheEntry() {
        Scraper scraper = Bots.run(PUT + "<var-def name='deleted'><secrets-vault-delete alias='db'/></var-def>"
                + "<var-def name='again'><secrets-vault-delete alias='db'/></var-def>");
        assertEquals("true", Bots.var(scraper, "deleted"));
        assertEquals("false", Bots.var(scraper, "again"));
    }

    @Test
    void aBlankRequiredAttributeIsRefused() {
        assertEquals("Please provide value for attribute 'key'", assertThrows(PluginException.class,
                () -> Bots.run("<secrets-vault-put alias='db' key='${\" \"}' value='v'/>")).getMessage());
    }
}

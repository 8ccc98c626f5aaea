/*
 * Shared base for data store plugins that talk to the remote data store service and record audit
 * information. getRemoteDataStoreService combines the given database properties with connection
 * properties derived from the scraper's context. createAuditContext labels audit entries with the
 * UUID of the current run. It sets auditing from the bot execution configuration when one is
 * stored in the context.
 */
package com.zallero.crowdcontrol.webharvest.plugin.datastore;

import com.zallero.crowdcontrol.webharvest.RunDto;
import com.zallero.crowdcontrol.webharvest.WebHarvestTaskItem;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.IRemoteDataStoreService;
import com.zallero.crowdcontrol.webharvest.plugin.datastore.service.RemoteDataStoreServiceFactory;
import com.zallero.crowdcontrol.webharvest.util.WebHarvestUtil;
import com.zallero.crowdcontrol.webharvest.web.WebServiceConnectionProperties;
import com.dorsadex.machine.properties.LocalWebHarvestTaskExecutorProperty;
import com.dorsadex.utils.security.DatabaseProperties;

import org.webharvest.runtime.Scraper;
import org.webharvest.runtime.ScraperContext;
import org.webharvest.runtime.variables.Variable;

public abstract class AbstractDataStorePlugin extends DataStoreConnectionPlugin {

  /**
   * A single factory shared by every subclass; each getRemoteDataStoreService call asks it for a
   * service.
   */
  private static final RemoteDataStoreServiceFactory REMOTE_DATA_STORE_SERVICE_FACTORY = new RemoteDataStoreServiceFactory();

  public static IRemoteDataStoreService getRemoteDataStoreService(DatabaseProperties databaseProperties, Scraper scraper) {
    WebServiceConnectionProperties connectionProperties = WebHarvestUtil.createBaseConnectionProperties(scraper.getContext());
    return REMOTE_DATA_STORE_SERVICE_FACTORY.createRemoteDataStoreService(databaseProperties, connectionProperties);
  }

  protected DataStoreAuditContext createAuditContext(ScraperContext context) {
    // Requires an "item" variable wrapping a WebHarvestTaskItem; without one this fails with a
    // NullPointerException or a ClassCastException.
    Variable item = context.getVar("item");
    RunDto run = ((WebHarvestTaskItem) item.getWrappedObject()).getRun();
    DataStoreAuditContext auditContext = new DataStoreAuditContext("TOWER", "Run : " + run.getUuid());
    LocalWebHarvestTaskExecutorProperty properties = (LocalWebHarvestTaskExecutorProperty) WebHarvestUtil.getWrappedObjFromContext(context, "__botExecutionConfig__");
    // Without a stored configuration the audit flag keeps the context's own default.
    if (properties != null) {
      auditContext.setAuditEnabled(properties.isDataStoreAuditEnabled());
    }
    return auditContext;
  }

}

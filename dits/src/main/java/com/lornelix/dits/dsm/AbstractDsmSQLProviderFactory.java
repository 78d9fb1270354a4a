/*
 * Holds per-database SQL sets and builds a DsmSQLProvider for the first set whose supported
 * product name prefixes the database product name. Sets are added directly or parsed from a
 * stream. Callers may pass a data source, a connection or the product name itself.
 */
package com.lornelix.dits.dsm;

import com.lornelix.dits.utils.DbUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.util.Assert;

public abstract class AbstractDsmSQLProviderFactory implements DsmSQLProviderFactory {

    private List<DsmOriginalSQLs> dsmOriginalSQLs = new LinkedList<DsmOriginalSQLs>();

    public List<DsmOriginalSQLs> getDsmOriginalSQLs() {
        synchronized (this) {
            // A null or empty list is replaced by a fresh LinkedList, so an immutable list such as
            // Collections.emptyList() passed to the setter does not make a later add throw
            // UnsupportedOperationException.
            if (this.dsmOriginalSQLs == null || this.dsmOriginalSQLs.equals(Collections.emptyList())) {
                this.dsmOriginalSQLs = new LinkedList<DsmOriginalSQLs>();
            }
            return dsmOriginalSQLs;
        }
    }

    public void setDsmOriginalSQLs(List<DsmOriginalSQLs> dsmOriginalSQLs) {
        this.dsmOriginalSQLs = dsmOriginalSQLs;
    }

    public void addDsmOriginalSQLs(DsmOriginalSQLs orgs) {
        Assert.notNull(orgs);
        getDsmOriginalSQLs().add(orgs);
    }

    public void addDsmOriginalSQLs(InputStream ism) throws IOException {
        Assert.notNull(ism);
        addDsmOriginalSQLs(DsmOriginalSQLs.parse(ism));
    }

    public DsmSQLProvider getDsmSQLProvider(DataSource ds) {
        return getDsmSQLProvider(DbUtils.getDatabaseProduceName(ds));
    }

    public DsmSQLProvider getDsmSQLProvider(Connection conns) {
        return getDsmSQLProvider(DbUtils.getDatabaseProduceName(conns));
    }

    public DsmSQLProvider getDsmSQLProvider(String dspName) {
        // Matching ignores case and surrounding blanks: " SomeDB 12 " becomes "somedb 12", which
        // an entry whose product is "SomeDB" matches by prefix; entries are tried in list order
        // and the first match wins.
        dspName = dspName.trim().toLowerCase();
        for (DsmOriginalSQLs dsmSQLInfo : dsmOriginalSQLs) {
            if (dspName.startsWith(dsmSQLInfo.getSqlSupportProduct().toLowerCase())) {
                return new DsmSQLProviderImpl(dsmSQLInfo);
            }
        }

        throw new IllegalStateException(String.format("not support %s db", dspName));
    }
}

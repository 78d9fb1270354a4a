/*
 * Gives the whole process one SQL provider factory, built lazily on first use. get returns a fixed
 * proxy at once, and each proxy call fetches the shared instance and delegates to it. The first
 * such call creates that instance from a list of classpath SQL resources, so callers can hold the
 * proxy before any resource is loaded.
 */
package com.lornelix.dits.dsm;

import java.sql.Connection;

import javax.sql.DataSource;

public class DefaultDsmSQLProviderFactory extends ResourceDsmSQLProviderFactory {
   /**
    * Created at class load and never reassigned, which lets getInstance use it as its lock.
    */
   private static DsmSQLProviderFactory __PROXY__ = new DsmSQLProviderFactory() {
      public DsmSQLProvider getDsmSQLProvider(String dspName) {
         return DefaultDsmSQLProviderFactory.getInstance().getDsmSQLProvider(dspName);
      }

      public DsmSQLProvider getDsmSQLProvider(Connection conns) {
         return DefaultDsmSQLProviderFactory.getInstance().getDsmSQLProvider(conns);
      }

      public DsmSQLProvider getDsmSQLProvider(DataSource ds) {
         return DefaultDsmSQLProviderFactory.getInstance().getDsmSQLProvider(ds);
      }
   };
   /**
    * getInstance builds an instance only while this is null, so a value assigned earlier is
    * returned as is.
    */
   public static DefaultDsmSQLProviderFactory __INSTANCE__;

   public DefaultDsmSQLProviderFactory() {
   }

   DefaultDsmSQLProviderFactory(String[] dsmOriginalSqlLocations) {
      super(dsmOriginalSqlLocations);
   }

   public static DsmSQLProviderFactory get() {
      return __PROXY__;
   }

   private static DefaultDsmSQLProviderFactory getInstance() {
      // Locking on the proxy creates the instance only once across threads. It is given classpath
      // SQL resources for DB2, SQL Server, Oracle and PostgreSQL.
      synchronized(__PROXY__) {
         if (__INSTANCE__ == null) {
            __INSTANCE__ = new DefaultDsmSQLProviderFactory(new String[]{"classpath:/com/lornelix/dits/dsm/db2.sql", "classpath:/com/lornelix/dits/dsm/mssql2k.sql", "classpath:/com/lornelix/dits/dsm/mssql2k5.sql", "classpath:/com/lornelix/dits/dsm/mssql2k8.sql", "classpath:/com/lornelix/dits/dsm/mssql2012.sql", "classpath:/com/lornelix/dits/dsm/oracle.sql", "classpath:/com/lornelix/dits/dsm/postgresql.sql"});
         }

         return __INSTANCE__;
      }
   }
}

package com.lornelix.dits.dsm;

import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据源工厂接口
 */
public interface DataSourceFactory {

    /**
     * 根据数据源名称获取数据源对象
     * 
     * @param dsName 数据源名称
     * @return DataSource
     */
    public DataSource getDataSource(String dsName) throws RuntimeException;

    /**
     * 获取所有数据源对象集合
     * 
     * @return 所有数据源
     */
    public DataSource[] getDataSources();

    /**
     * 转换数据源对象集合至常规Map集合
     * 
     * @return 常规Map集合对象
     */
    public Map<String, DataSource> getNamedDataSource();

    /**
     * 获取所有数据源名称
     * 
     * @return 所有数据源名称集合
     */
    public String[] getDataSourceNames();

    /**
     * 判断是否已经包含了这个数据源
     * 
     * @param dsName 数据源名称
     * @return 存在返回true, 否则返回false
     */
    public boolean hasDataSource(String dsName);

    /**
     * 测试数据源连接可用信
     * 
     * @param dsName 数据源名称
     * @return 可用true, 否则false
     */
    public boolean testDataSource(String dsName) throws RuntimeException;

    public void addDataSource(String dsName, DataSource dataSource);

    public DataSource removeDataSource(String dsName);
}

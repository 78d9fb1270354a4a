<#-- Generates the default transform script for a table's fields. The script it writes re-emits
     the message in the XML form MessageProcessorImpl reads, keeping only these fields. -->
<#noparse><#-- default transform script: edit the fields below to rename, drop or compute columns -->
<message><header<#if header.messageId??> id="${header.messageId?xml}"</#if><#if header.messageCode??> code="${header.messageCode?xml}"</#if><#if header.from??> from="${header.from?xml}"</#if><#if header.defaultAction??> action="${header.defaultAction}"</#if><#if header.createDateTime??> created="${header.createDateTime}"</#if>/>
<#list rows as row>
<row action="${row.__ACTION__}">
</#noparse>
<#list fields as field>
<field name="${field.propertyName}"<#if field.valueType??> type="${field.valueType?c}"</#if><#if field.valueSize??> size="${field.valueSize?c}"</#if><#noparse><#if row["</#noparse>${field.propertyName}<#noparse>"]??>>${row["</#noparse>${field.propertyName}<#noparse>"]?xml}</field><#else> null="true"/></#if></#noparse>
</#list>
<#noparse></row>
</#list>
</message>
</#noparse>

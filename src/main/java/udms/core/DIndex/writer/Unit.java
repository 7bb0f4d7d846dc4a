/*
 * Pairs a file path with the cdsid it belongs to, exposing both through getters.
 */
package udms.core.DIndex.writer;

class Unit
{
    String filePath;
    
    String cdsid;
    
    public Unit(String filePath, String cdsid)
    {
        this.filePath = filePath;
        this.cdsid = cdsid;
    }
    
    public String getFilePath()
    {
        return filePath;
    }
    
    public String getCDSID()
    {
        return cdsid;
    }
}

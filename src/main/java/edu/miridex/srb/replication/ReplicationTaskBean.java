/*
 * Holds one copy job: the source path, the destination path and the SRB resource to write to.
 * ReplicationThread.copy reads all three, and the fields stay null until set, with nothing
 * checking them.
 */
package edu.miridex.srb.replication;

public class ReplicationTaskBean {
    private String sourceFile;
    private String destinationFile;
    private String destinationResource;

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getDestinationFile() {
        return destinationFile;
    }

    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    public String getDestinationResource() {
        return destinationResource;
    }

    public void setDestinationResource(String destinationResource) {
        this.destinationResource = destinationResource;
    }
}

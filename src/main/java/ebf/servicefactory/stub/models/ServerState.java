/*
 * Connection state of a server, each constant carrying an integer code: 0 disconnected, 1
 * connected.
 */
package ebf.servicefactory.stub.models;

public enum ServerState {
    /**
     * 断连
     */
    DISCONNETED(0),
    /**
     * 连上
     */
    CONNECTED(1);
    private int type;

    ServerState(int _type)  {
        type=_type;
    }

    public int getType()  {
        return type;
    }

}

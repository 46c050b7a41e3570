// Stand-in for the host platform: the channel that sends actions from a view to the client.
package kd.bos.form;

public interface IClientViewProxy {
}

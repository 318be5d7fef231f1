/*
 * Cycles through the URLs in turn using one counter shared by all calls, with selected guarded by
 * synchronized.
 */
package ebf.servicefactory.stub.impl.loadbalance;

import ebf.servicefactory.stub.ILoadBalance;

import java.util.ArrayList;

/**
 * 基于轮询算法的负载均衡实现
 * 就是根据一个count计数值，count每次+1，取urls.size()模
 */
public class RoundRobinLoadBalanceImpl implements ILoadBalance {
    private  int count = 0;

    @Override
    public synchronized String selected(ArrayList<String> urls){
        int size = urls.size();
        if (size==0)  {
            return null;
        }
        // The modulo here also covers a list that shrank since the last call: count 4 with size 3
        // gives index 1.
        String url = urls.get(count % size);
        count++;
        // count不再无界限的累加，避免超出int界限变为负数
        // 通过取模将count数字限定在urls的大小之内（0～size-1），能够保证数组下标不越界
        count %= size;
        return  url;
    }
}

/*
 * Picks one URL uniformly at random from the list on each call, or returns null for an empty list.
 */
package ebf.servicefactory.stub.impl.loadbalance;

import ebf.servicefactory.stub.ILoadBalance;

import java.util.ArrayList;
import java.util.Random;

/**
 * 随机负载均衡算法 随机获取一个url
 * @see ILoadBalance
 */
public class RandomLoadBalanceImpl implements ILoadBalance {
    private Random random = new Random();

    @Override
    public String selected(ArrayList<String> urls) {
        int count = urls.size();
        if (count==0)
            return null;

        // nextInt(count) yields 0 to count-1, always a valid index.
        return urls.get(random.nextInt(count));
    }
}

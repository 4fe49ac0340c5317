package kd.bos.cache.domain;

/**
 * Implemented by the redis, xcache and db model storages that DomainCacheFactory picks. All
 * timeouts are in seconds and list indexes start at 0. In the db storage resetList removes the key
 * and then adds the rows as two separate calls, so it is not one atomic step there.
 */
public interface ModelCacheStorage {

    /**
     * 删除多个缓存项
     * 
     * @param entryId
     *            缓存key，可指定多个key
     */
    void remove(String... entryId);

    /**
     * 指定key过期时间设置
     * 
     * @param entryId
     *            缓存key
     * @param timeout
     *            过期的时间（单位：秒）
     */
    void expireAfter(String entryId, int timeout);

    /**
     * 根据key获取value
     * 
     * @param entryId
     *            缓存key
     * @return 缓存值
     */
    String get(String entryId);

    /**
     * 设置键值（不管存在与否）
     * 
     * @param entryId
     *            缓存key
     * @param value
     *            存到缓存中的值
     * @param timeout
     *            过期的时间（单位：秒）
     */
    void put(String entryId, String value, int timeout);

    /**
     * 获取缓存中List的某个值
     * 
     * @param entryId
     *            缓存key
     * @param index
     *            返回需要获取的元素在列表中的位置，起始索引为0
     *
     * @return List中的某个值
     */
    String getListObject(String entryId, int index);

    /**
     * 获取缓存中List的一段
     * 
     * @param entryId
     *            缓存key
     * @param index
     *            起始索引
     * @param length
     *            获取的元素个数
     * @return List对象
     */
    String[] getList(String entryId, int index, int length);

    /**
     * 获取缓存中整个List
     * 
     * @param entryId
     *            缓存key
     * @return List对象
     */
    String[] getList(String entryId);

    /**
     * 创建列表并存储到缓存中
     * 
     * @param entryId
     *            缓存key
     * @param strRows
     *            往列表中添加元素（值必须为字符串）
     * @param timeout
     *            过期的时间（单位：秒）
     */
    void addList(String entryId, String[] strRows, int timeout);

    /**
     * 创建列表并存储到缓存中
     * 
     * @param entryId
     *            缓存key
     * @param strRows
     *            往列表中添加元素（值必须为字符串）
     ***/
    void addList(String entryId, String[] strRows);

    /**
     * 获取缓存中List长度
     * 
     * @param entryId
     *            缓存key
     * @return List长度
     */
    int getListLength(String entryId);

    /**
     * 往缓存中List索引的某个位置插入value
     * 
     * @param entryId
     *            缓存key
     * @param i
     *            插入位置的索引
     * @param strRows
     *            需要插入的values值
     */
    void insertList(String entryId, int i, String[] strRows);

    /**
     * 删除列表中的多个项
     *
     * @param entryId
     *            缓存key
     * @param startIndex
     *            要删除的缓存List 内的起始偏移
     * @param len
     *            从指定的下标开始往后起n个元素(包含指定下标的元素)将被删除
     */
    void removeListObjects(String entryId, int startIndex, int len);

    /**
     * 删除列表中指定下标的一个项
     */
    default void removeListObject(String entryId, int startIndex) {
        // Shortcut for removeListObjects with a length of 1, so only the element at startIndex is
        // deleted.
        removeListObjects(entryId, startIndex, 1);
    }

    /**
     * 修改缓存List中指定的索引位置值
     *
     * @param entryId
     *            缓存key
     * @param index
     *            缓存List的索引位置
     * @param value
     *            修改List中对应索引位置的值
     */
    void setListObject(String entryId, int index, String value);

    /**
     * 重置列表并存储到缓存中
     * 
     * @param entryId
     *            缓存key
     * @param strRows
     *            往列表中添加元素（值必须为字符串）
     * @param timeout
     *            过期的时间（单位：秒）
     */
    void resetList(String entryId, String[] strRows, int timeout);
}

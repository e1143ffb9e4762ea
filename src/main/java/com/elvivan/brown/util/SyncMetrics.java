/*
 * Holds nine public counters and a long total with no logic beyond toString, which prints them
 * comma-separated in declaration order.
 */
package com.elvivan.brown.util;

public class SyncMetrics {

    public int 전체_공유방_수;
    public int 무제한_공유방_수;
    public int 타이머_공유방_수;
    public int 만료_공유방_수;
    public int 참여인원이_2명_이상인_무제한_공유방_수;
    public int 참여인원이_2명_이상인_타이머_공유방_수;
    public int 공유_중인_사용자_수;
    public int 공유방_중_가장_많은_사용자_수;
    public long 가장_오랫동안_유지된_시간;

    @Override
    public String toString() {
        // The order here is the output column order.
        return String.format("%d, %d, %d, %d, %d, %d, %d, %d, %d", 전체_공유방_수, 무제한_공유방_수, 타이머_공유방_수, 만료_공유방_수,
                참여인원이_2명_이상인_무제한_공유방_수, 참여인원이_2명_이상인_타이머_공유방_수, 공유_중인_사용자_수,
                공유방_중_가장_많은_사용자_수, 가장_오랫동안_유지된_시간);
    }

}

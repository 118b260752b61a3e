package net.torbevan.managers.map

import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterItem
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm
import com.google.maps.android.clustering.algo.StaticCluster

/**
 * Distance-based clustering in which the chosen item is kept out of every cluster: it comes back
 * from [getClusters] as a cluster of its own until another is chosen or the exclusions are cleared.
 *
 * Clustering runs on a background thread, so every change takes the algorithm's lock.
 */
open class EnhancedClusteringAlgorithm<T : ClusterItem> : NonHierarchicalDistanceBasedAlgorithm<T>() {

    private val excludedItems = LinkedHashSet<T>()

    /**
     * Takes [item] out of clustering and puts the item excluded before back into it. Nothing
     * happens if the item is not in the algorithm.
     */
    fun excludeFromClustering(item: T) {
        locked {
            if (item !in excludedItems && super.removeItem(item)) {
                clearExcludedFromClustering()
                excludedItems.add(item)
            }
        }
    }

    /**
     * Returns every excluded item to clustering.
     */
    fun clearExcludedFromClustering() = locked {
        super.addItems(excludedItems)
        excludedItems.clear()
    }

    // An excluded item is not in the clustered set, so it has nothing to re-index there.
    override fun updateItem(item: T): Boolean = locked {
        item in excludedItems || super.updateItem(item)
    }

    override fun removeItem(item: T): Boolean = locked {
        excludedItems.remove(item) || super.removeItem(item)
    }

    override fun clearItems() = locked {
        excludedItems.clear()
        super.clearItems()
    }

    override fun getClusters(zoom: Float): Set<Cluster<T>> = locked {
        val clusters = HashSet<Cluster<T>>(super.getClusters(zoom))
        excludedItems.forEach { item ->
            clusters.add(StaticCluster<T>(item.position).apply { add(item) })
        }
        clusters
    }

    private inline fun <R> locked(block: () -> R): R {
        lock()
        try {
            return block()
        } finally {
            unlock()
        }
    }
}

/*
 * Holds one prospect id and deletes it through a repository when invoked.
 */
package com.dornetec.mobile.ui.crm

import com.dornetec.mobile.data.WriteRepository

class ProspectDeletion(private val id: Int) {
    suspend operator fun invoke(repository: WriteRepository) = repository.deleteProspect(id)  }
